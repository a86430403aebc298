/*
 * Builds the cards and configurations the NPF tests hand to the library and to Device: two cards
 * whose application records are concatenated BER-TLV hex made by t, a contact EMV setup, one
 * terminal AID, and contactless reader, limit and combination data. The contact and contactless
 * configs carry the same CA public key, whose index 0x92 matches the 8F value "92" in each card's
 * records. Each call builds new objects, so a test may change what it gets without touching
 * another test's data.
 */
package jaldevan.pl.npf;

import com.pax.standin.Card;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jaldevan.pl.npf.ctls.models.CtlsAppData;
import jaldevan.pl.npf.ctls.models.CtlsCombinationList;
import jaldevan.pl.npf.ctls.models.CtlsInitConfig;
import jaldevan.pl.npf.ctls.models.CtlsTerminalCapabilities;
import jaldevan.pl.npf.ctls.models.CtlsUpdateConfig;
import jaldevan.pl.npf.ctls.models.LimitSet;
import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.emv.models.EmvInitConfig;
import jaldevan.pl.npf.emv.models.EmvParams;
import jaldevan.pl.npf.emv.models.TerminalAIDData;
import jaldevan.pl.npf.utils.Utils;

/** Cards and terminal configurations the tests hand to the library and the stand-in terminal. */
final class Fixtures {
    /**
     * The same PAN goes into tag 5A, the track 2 data of both cards, and the swiped track in
     * NpfJobsTest.
     */
    static final String PAN = "4761739001010010";

    private Fixtures() {
    }

    /**
     * A contact card with two Visa applications. CVM list: online PIN, then offline plaintext PIN, then no CVM;
     * IAC-online asks to go online once an online PIN was entered.
     */
    static Card contactCard() {
        // Both applications get these same records; the tags follow EMV numbering (5A PAN, 5F24
        // expiry YYMMDD, 57 track 2 equivalent, 8C CDOL1, 8E CVM list, 82 AIP, 8F CA key index,
        // 9F0F and 9F0D issuer action codes).
        String records = t("5A", PAN) + t("5F24", "491231") + t("57", PAN + "D491220100000000000F")
                + t("8C", "9F02069F03069F1A0295055F2A029A03") + t("8E", "0000000000000000" + "4203" + "4103" + "1F03")
                + t("82", "3800") + t("8F", "92") + t("9F0F", "0000040000") + t("9F0D", "0000000000");
        // contactEmvTransaction expects VISA CREDIT, given 1 here, listed ahead of VISA ELECTRON,
        // given 2, so the candidate order is not the order of these calls.
        return new Card()
                .app("A0000000032010", "VISA ELECTRON", 2, records)
                .app("A0000000031010", "VISA CREDIT", 1, records);
    }

    /** A contactless Visa card: PDOL asks for the TTQ, fDDA offered, CTQ asks for online PIN above the CVM limit. */
    static Card contactlessCard(String expiry) {
        // Track 2 is the PAN, separator D, the first four digits of the expiry, then a fixed tail;
        // for "491231" that is PAN + "D4912" + "20100000000000F".
        return new Card().app("A0000000031010", "VISA", 1, t("9F38", "9F66049F02069F37045F2A02") + t("82", "2000")
                + t("5A", PAN) + t("5F24", expiry) + t("57", PAN + "D" + expiry.substring(0, 4) + "20100000000000F")
                + t("8F", "92") + t("9F6C", "8000"));
    }

    /** One BER-TLV object (short form length) as hex. */
    static String t(String tag, String valueHex) {
        // The length byte is half the hex length as two hex digits, e.g. a 16-digit PAN gives
        // "5A08" + PAN; only values up to 127 bytes fit this short form, which covers every value
        // built here.
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    static CaPublicKey caPublicKey() throws Exception {
        CaPublicKey key = new CaPublicKey();
        byte[] rid = Utils.str2Bcd("A000000003");
        // Byte i holds 0x80 + i cut to eight bits, so the 176 bytes run 0x80 to 0xFF and then wrap
        // to 0x00 up to 0x2F.
        byte[] modulus = new byte[176];
        for (int i = 0; i < modulus.length; i++) {
            modulus[i] = (byte) (0x80 + i);
        }
        byte[] exponent = {0x03};
        // The checksum is SHA-1 over RID, key index, modulus and exponent in that order, the EMV
        // rule for CA key checksums, so it matches the fields set below.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(rid);
        sha1.update((byte) 0x92);
        sha1.update(modulus);
        sha1.update(exponent);
        key.setRid(rid);
        key.setKeyIndexTerminal((byte) 0x92);
        key.setKeyModulus(modulus);
        key.setKeyExponent(exponent);
        key.setCheckSum(sha1.digest());
        return key;
    }

    static EmvInitConfig emvInitConfig() throws Exception {
        EmvParams p = new EmvParams();
        p.setMerchName("SHOP");
        p.setMerchCateCode("5411");
        p.setMerchId("MERCHANT0000001");
        p.setTermId("TERM0001");
        p.setTerminalType(new byte[]{0x22});
        p.setCapability(new byte[]{(byte) 0xE0, (byte) 0xE8, (byte) 0xC8});
        p.setExCapability(new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01});
        // Exponents of 2 make amounts hundredths, so the 1250 passed to emvStartTransaction reads
        // back from 9F02 as 000000001250.
        p.setTransCurrExp(2);
        p.setReferCurrExp(2);
        p.setReferCurrCode("978");
        p.setCountryCode("250");
        p.setTransCurrCode("978");
        p.setReferCurrCon(1000);
        p.setTransType(new byte[]{0x00});
        p.setGetDataPin("1");
        p.setSurportPseSel(true);
        EmvInitConfig config = new EmvInitConfig();
        // PIN lengths are a comma list, the same format pedGetPinBlock takes in NpfJobsTest.
        config.setPossiblePinLengths("4,5,6");
        config.setPinTimeout(30);
        config.setCaPublicKeys(new ArrayList<>(Collections.singletonList(caPublicKey())));
        config.setEmvParams(p);
        return config;
    }

    /** One terminal AID, partial selection: matches every Visa application. */
    static List<TerminalAIDData> terminalAids() {
        TerminalAIDData aid = new TerminalAIDData();
        // A000000003 is the leading five bytes of both card AIDs, A0000000031010 and
        // A0000000032010, so with partial selection both applications become candidates.
        aid.setAid(Utils.str2Bcd("A000000003"));
        aid.setAppSelectionIndicator((byte) 0);
        return Collections.singletonList(aid);
    }

    static CtlsInitConfig ctlsInitConfig() throws Exception {
        CtlsInitConfig config = new CtlsInitConfig();
        config.setTermId("00000001");
        config.setCountryCode("250");
        config.setTerminalType(new byte[]{0x22});
        config.setMerchId("MERCHANT0000001");
        config.setCaPublicKeys(new ArrayList<>(Collections.singletonList(caPublicKey())));
        return config;
    }

    /** Reader limits (n12): transaction 1000.00, CVM 50.00, floor 20.00. */
    static CtlsUpdateConfig ctlsUpdateConfig() {
        LimitSet limits = new LimitSet();
        limits.setCurrencyCode("978");
        // Limits are 12-digit BCD in hundredths: "000000005000" is 50.00 and "000000002000" is
        // 20.00, and contactlessPayWaveTransaction's 30.00 lies between the floor and CVM limits.
        limits.setCurrencyExponent(new byte[]{2});
        limits.setReaderCtlsTranLimit(Utils.str2Bcd("000000100000"));
        limits.setReaderCVMRequiredLimit(Utils.str2Bcd("000000005000"));
        limits.setReaderCtlsFloorLimit(Utils.str2Bcd("000000002000"));
        limits.setReaderCtlsTermFloorLimit(Utils.str2Bcd("000000002000"));
        CtlsAppData app = new CtlsAppData();
        // Kernel 3 is set on the app data, the capabilities and the combination alike, and
        // ctlsAppSelection is expected to report it.
        app.setKernelId(new byte[]{3});
        app.setAid(Utils.str2Bcd("A0000000031010"));
        app.setMerchantNameLocation("0000");
        app.setLimitSetList(new ArrayList<>(Collections.singletonList(limits)));
        CtlsTerminalCapabilities caps = new CtlsTerminalCapabilities();
        caps.setCtlsTermCapabilities(new byte[]{(byte) 0xE0, (byte) 0xE8, (byte) 0xC8});
        caps.setCtlsAddTermCapabilities(new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01});
        caps.setKernelId(new byte[]{3});
        CtlsUpdateConfig config = new CtlsUpdateConfig();
        config.setTerminalCapabilities(caps);
        config.setCtlsAppData(app);
        return config;
    }

    /** The Visa combination: qVSDC, online PIN and signature supported; the same limits as the limit set. */
    static CtlsCombinationList[] combinations() {
        // Repeats kernel 3, the Visa AID and the limit values of ctlsUpdateConfig, so
        // preprocessing and the app data agree.
        return new CtlsCombinationList[]{new CtlsCombinationList(new byte[]{3}, Utils.str2Bcd("A0000000031010"),
                new byte[]{0x26, 0x00, 0x00, 0x00}, 0, 0, 0, Utils.str2Bcd("000000002000"), Utils.str2Bcd("000000100000"),
                Utils.str2Bcd("000000002000"), Utils.str2Bcd("000000005000"), 0, "978")};
    }
}
