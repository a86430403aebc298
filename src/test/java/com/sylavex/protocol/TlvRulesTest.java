/*
 * Checks the encoding rules the XPDE messages rest on, using local objects only and no server.
 * TlvEncoder output is compared hex for hex and read back by TlvParser, covering nested blocks,
 * multi-byte lengths and refused input. ByteFlagSet is checked flag by flag against every DataTag.
 * XpdeRequestFactory is checked for the message type each PaymentTransaction mode produces and for
 * the outcome tag of a completion.
 */
package com.sylavex.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylavex.AppContext;
import com.sylavex.ByteFlagSet;
import com.sylavex.DataTag;
import com.sylavex.PaymentTransaction;
import com.sylavex.TlvEncoder;
import com.sylavex.TlvHeader;
import com.sylavex.TlvParser;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the XPDE messages rest on: the TLV hex of appTags/emvTags, the extended TVR flags (tag
 * DFE302) and the message type each transaction type goes out as.
 */
public class TlvRulesTest {

    @Test
    public void tlvEncodingAndParsing() {
        TlvEncoder receipt = new TlvEncoder();
        receipt.putText(0xDFE36E, "TEXT");
        receipt.put(0xDFE172, false);
        TlvEncoder tags = new TlvEncoder();
        tags.put(0xDFE28104, 24L);          // four-byte tag, a negative int
        tags.put(0x9F1A, "0250");           // hex value
        tags.put(0xFFE36D, receipt);        // constructed
        tags.put(0xDFE3815C, -1);           // int keeps its four bytes
        tags.put(0xDFE24A, 0L);
        // Worked: 24L goes out in one byte as 01 18 and 0L as 01 00, while the int -1 keeps
        // FFFFFFFF. "TEXT" is 04 54455854 and false is 01 00. The constructed FFE36D has length 0D
        // (13) because its two children take 8 and 5 bytes.
        assertEquals("DFE2810401189F1A020250FFE36D0DDFE36E0454455854DFE17201"
                + "00DFE3815C04FFFFFFFFDFE24A0100", tags.toString());

        // read back from lower-case hex; nested block and integer values
        TlvParser parsed = new TlvParser(tags.toString().toLowerCase());
        // The parser accepts lower-case hex, and the integer helpers turn the raw value bytes back
        // into 24 and -1.
        assertEquals(24, TlvParser.toLong(parsed.getTag(0xDFE28104).data));
        assertEquals(-1, TlvParser.toInt(parsed.getTag(0xDFE3815C).data));
        TlvHeader nested = parsed.getTag(0xFFE36D);
        // A constructed tag's data is itself TLV, so a second parser reads its children.
        assertEquals("TEXT", new String(new TlvParser(nested.data).getTag(0xDFE36E).data));
        assertEquals(false, TlvParser.toBoolean(new TlvParser(nested.data).getTag(0xDFE172).data));
        List<Integer> order = new ArrayList<Integer>();
        for (TlvHeader tlv : parsed) {
            order.add(tlv.tagNumber);
        }
        // Iteration yields the top-level tags in the order they were written; the nested children
        // are not visited.
        assertEquals(Arrays.asList(0xDFE28104, 0x9F1A, 0xFFE36D, 0xDFE3815C, 0xDFE24A), order);

        // long lengths: 81 xx and 82 xx xx
        byte[] ticket = new byte[300];
        Arrays.fill(ticket, (byte) 'A');
        TlvEncoder big = new TlvEncoder();
        big.add(new TlvHeader(0xDFE317, ticket.length, ticket));
        big.putText(0x89, new String(ticket, 0, 200));
        // 300 is 0x012C, so the length takes the two-byte form 82 01 2C; the 41 after it is the
        // first 'A' of the value.
        assertTrue(big.toString().startsWith("DFE31782012C41"));
        // 200 is 0xC8, over 0x7F, so it takes the one-byte long form 81 C8.
        assertTrue(big.toString().contains("8981C841"));
        TlvParser bigParsed = new TlvParser(big.toString());
        assertArrayEquals(ticket, bigParsed.getTag(0xDFE317).data);
        assertEquals(200, bigParsed.getTag(0x89).dataLength);

        // malformed input is refused rather than read wrongly
        for (String bad : new String[] { "DF", "DFE3", "9F0205000001", "DFE21981", "9F1A02025" }) {
            // Each string is cut short in its tag, length or value, or has an odd number of hex
            // digits; every one must raise IllegalArgumentException.
            assertThrows(bad, IllegalArgumentException.class, () -> new TlvParser(bad));
        }
    }

    @Test
    public void everyTvrFlagHasItsOwnBitAndSurvivesTheHexForm() {
        Set<String> positions = new HashSet<String>();
        for (DataTag tag : DataTag.values()) {
            // No two DataTag constants may share a group and bit number.
            assertTrue(positions.add(tag.group + "/" + tag.bitNumber));
            ByteFlagSet flags = new ByteFlagSet();
            flags.setTag(tag);
            String hex = flags.toString();
            // The hex form is 40 digits (20 bytes) whichever flag is set.
            assertEquals(40, hex.length());
            // Reading the hex back must yield exactly the one tag that was set.
            assertEquals(Collections.singletonList(tag), new ByteFlagSet(hex).getSetTags());
            flags.clearTag(tag);
            // Clearing the only set flag gives all zeros.
            assertEquals("0000000000000000000000000000000000000000", flags.toString());
        }
    }

    @Test
    public void transactionTypesGoOutAsTheirMessageTypes() {
        AppContext session = new AppContext("caissier1", "SN-1", "DEV-1", null, null, null);
        // PaymentTransaction modes as StandAloneClient passes them: 1 debit, 2 credit, 3 void,
        // 4 deferred debit, 5 capture (initial reservation)
        String[] expected = { "Debit", "Refund", "Reversal", "DebitDiffered", "InitialReservation" };
        // Modes 1 to 5 index expected[mode - 1]; each payment is a scanned QR with an ephemeral
        // key, so only the mode varies.
        for (int mode = 1; mode <= 5; mode++) {
            PaymentTransaction payment = new PaymentTransaction(mode, 1250, 2, "EUR", 978, "REF" + mode, null, false, null, null);
            payment.ephemeralKey = "QR-KEY";
            payment.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
            assertEquals(expected[mode - 1],
                    XpdeRequestFactory.createOpenTransactionRequest(session, payment).messageHeader.messageType);
        }
        // the completion: forced (after "DEBIT DIFFERE ?") goes out as the deferred debit, and
        // tag DFE219 carries the outcome, 01 accepted / 02 not
        PaymentTransaction forced = new PaymentTransaction(1, 1250, 2, "EUR", 978, "REF", null, false, null, null);
        forced.forcedFlag = true;
        // transactionResult 0 must give DFE219 value 1, and 1 must give 2, hence result + 1 below.
        for (int result = 0; result <= 1; result++) {
            forced.transactionResult = result;
            XPDERequest completion = XpdeRequestFactory.createCompletionRequest(session, forced, null);
            // The forced flag sends a mode 1 debit out as DebitDiffered, with Completion as the
            // sub type.
            assertEquals("DebitDiffered", completion.messageHeader.messageType);
            assertEquals("Completion", completion.messageHeader.subMessageType);
            TlvHeader outcome = new TlvParser(completion.requestBody.transactionDataList.get(0).appTags).getTag(0xDFE219);
            assertEquals(result + 1, TlvParser.toInt(outcome.data));
        }
    }
}
