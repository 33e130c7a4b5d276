/*
 * Reads a health card and lists what it gives in a single TextView. onCreate builds the view and
 * calls ExecuteCard. The thread from createSCThread connects the card, reads it and posts one
 * CARD_READ message. handleSCMessage appends each message it gets as a line.
 */
package com.elrarex.example;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.elrarex.smartcard.HealthCard;
import com.elrarex.smartcard.SCException;
import com.elrarex.util.IT101MUActivity;

/**
 * The library's example: waits for an IT-101MU reader and a health card, reads the card and shows
 * what it read, with each reader event on its own line.
 */
public class HealthCardActivity extends IT101MUActivity {
    /**
     * Any other msg.what is used as an index into Events.values(), so this value must not clash
     * with those indices.
     */
    private static final int CARD_READ = 100;

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        // Called only after textView is set, because handleSCMessage appends to it as soon as
        // messages arrive.
        ExecuteCard();
    }

    @Override
    protected SCThread createSCThread() {
        return new SCThread() {
            @Override
            protected void RunCommands() throws SCException {
                // The cast throws ClassCastException if the Card returned is not a HealthCard.
                HealthCard card = (HealthCard) ConnectCard(HealthCard.class.getName(), (byte) 0x03);
                card.ReadCard();
                // All fields go in one message as newline-separated labelled lines, so they are
                // appended in one step.
                SendMessage(CARD_READ, "卡號:" + card.CardNumber + "\n身分證號:" + card.ID + "\n出生日期:" + card.BirthDay
                        + "\n性別:" + card.Gender + "\n發卡日期:" + card.IssuedDate);
            }
        };
    }

    @Override
    protected void handleSCMessage(Message msg) {
        if (msg.what == CARD_READ)
            textView.append(msg.obj + "\n");
        else
            textView.append(Events.values()[msg.what] + (msg.obj != null ? ": " + msg.obj : "") + "\n");
    }
}
