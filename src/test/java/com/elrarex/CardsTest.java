/*
 * Robolectric tests that open a simulated Bluetooth reader with ReaderTest.open using one card
 * file. Each test connects a card class by its name and checks what that class reads from the
 * card. The second argument to open adds lines after the card file. In the iCash test it pairs a
 * select command with the answer 6A 82 to make one step fail.
 */
package com.elrarex;

import static com.elrarex.ReaderTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrarex.smartcard.BeijingCard;
import com.elrarex.smartcard.ETCCard;
import com.elrarex.smartcard.FISC2Card;
import com.elrarex.smartcard.ICASHCard;
import com.elrarex.smartcard.MifareClassic;
import com.elrarex.smartcard.SCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each card class reads its card through a Bluetooth reader holding the card's file. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void beijingCardReadsDataUsageBalanceAndLog() throws Exception {
        // ConnectCard builds the card class named by the string and returns it as its base type,
        // so the result is cast.
        BeijingCard card = (BeijingCard) open("beijing.txt", "").ConnectCard(BeijingCard.class.getName(), (byte) 3);
        // CardATR is text with a space before each byte.
        assertEquals(" 3B 02 14 50", card.CardATR);
        String text = card.ReadCard();
        assertTrue(text, text.contains("卡號:1000000012345678\n版本:01.0203\n有效期間:2020.01.01 - 2025.12.31\n使用次數:42 "));
        assertTrue(text, text.contains("餘額:123.45"));
        assertTrue(text, text.endsWith("紀錄:\n2025.01.02 03:04 -5.00 [112233445566]"));
    }

    @Test
    public void fisc2CardSelectsVerifiesPinAndReads() throws Exception {
        FISC2Card card = (FISC2Card) open("fisc2.txt", "").ConnectCard(FISC2Card.class.getName(), (byte) 3);
        card.VerifyPIN("1234");
        card.SelectDF(0x1001);
        card.SelectEF(0x1002);
        // Record 1 is read with a length of 4.
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, card.ReadRecord((byte) 1, 4));
        assertEquals("ABC", new String(card.ReadData(0x0101, 3)));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, card.ReadBinary());
        byte[] random = card.GenerateRandom();
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, random);
        // The random from the card is passed back for authentication.
        card.TerminalAuthentication((byte) 1, random);
        // A select that fails after the earlier steps surfaces as SCException, not as a status
        // value.
        assertThrows(SCException.class, () -> card.SelectEF(0x1003));
        // the PF has no file id to name
        assertThrows(SCException.class, card::SelectPF);
    }

    @Test
    public void icashCardReadsBalanceAndNumberUntilItsBlankFormat() throws Exception {
        ICASHCard card = (ICASHCard) open("icash.txt", "").ConnectCard(ICASHCard.class.getName(), (byte) 3);
        // the points are formatted by a blank format string, which cannot be parsed
        assertThrows(NumberFormatException.class, card::ReadICASH);
        // Balance and CardNumber are set before the failing step, so they remain readable after
        // the exception.
        assertEquals(1234, card.Balance);
        assertEquals("1234567890123456", card.CardNumber);

        // a command that fails partway reaches the caller
        ICASHCard failing = (ICASHCard) open("icash.txt", "00 A4 01 00 02 71 10 => 6A 82").ConnectCard(ICASHCard.class.getName(), (byte) 3);
        // The same method, with the select answered by 6A 82, throws SCException instead of
        // returning.
        assertThrows(SCException.class, failing::ReadICASH);
    }

    @Test
    public void etcCardReadsBalances() throws Exception {
        ETCCard card = (ETCCard) open("etc.txt", "").ConnectCard(ETCCard.class.getName(), (byte) 3);
        card.ReadETC();
        // ReadETC fills both the current and the last balance in one call.
        assertEquals(456, card.Balance);
        assertEquals(300, card.LastBalance);
    }

    @Test
    public void mifareClassicReadsBlocksAndValuesAndCreditsAndDebits() throws Exception {
        MifareClassic card = (MifareClassic) open("mifare.txt", "").ConnectCard(MifareClassic.class.getName(), (byte) 3);
        // Block 4 is read as 16 raw bytes.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, card.ReadBlock(4));
        assertEquals(1000, card.ReadValue(1));
        // Writing the value it already holds leaves ReadMifareCard reporting 1000.
        card.WriteValue(1, 1000);
        assertEquals("Read Balance : $ 1000", card.ReadMifareCard());
        // AddValueCard and DebitValueCard take the amount as a string and return a string, which
        // the test compares as returned.
        assertEquals("51005", card.AddValueCard("5"));
        assertEquals("5995", card.DebitValueCard("5"));
        // its activation sends the given empty commands, which the reader refuses
        assertThrows(SCException.class, card::ReadCard);
    }
}
