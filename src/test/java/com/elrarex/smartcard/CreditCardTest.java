/*
 * Tests CreditCard on two card files through ReaderTest.open. The first file covers reading
 * through PSE, the PIN try count and PIN verification, and the refusal of a second ReadCard. The
 * second covers a card without PSE, found by AID and read from track 2 data.
 */
package com.elrarex.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrarex.ReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {
    private static CreditCard connect(String cardFile) throws Exception {
        // Unlike the other card tests, this connects with (byte) 2.
        return (CreditCard) ReaderTest.open(cardFile, "").ConnectCard(CreditCard.class.getName(), (byte) 2);
    }

    @Test
    public void pseCardAnswersPdolAndIsReadOnce() throws Exception {
        CreditCard card = connect("pse.txt");
        card.ReadCard();
        assertEquals("5413330089600010", card.CardNumber);
        assertEquals("1230", card.ValidToDate);
        assertEquals("LEE/A", card.CardHolderName);
        assertEquals(3, card.GetPinTry());
        card.VerifyMyPin("1234");
        // A second ReadCard on the same connection fails and reports "Application already
        // initialized".
        SCException again = assertThrows(SCException.class, card::ReadCard);
        assertTrue(again.getMessage().startsWith("Application already initialized"));
    }

    @Test
    public void cardWithoutPseIsFoundByAidAndReadFromTrack2() throws Exception {
        CreditCard card = connect("visa.txt");
        card.ReadCard();
        assertEquals("4761739001010010", card.CardNumber);
        assertEquals("1228", card.ValidToDate);
        // The name here comes from a card without PSE, read by AID.
        assertEquals("AB", card.CardHolderName);
    }
}
