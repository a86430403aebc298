/*
 * Runs one contact EMV transaction through Npf on the simulated device of com.pax.standin. Npf is
 * initialised first, then the PIN key, both callbacks, the configuration from initConfig and the
 * terminal AID list are set. Only after that are a card placed in Device.contactCard and a PIN
 * queued on Device.keypad. The kernel steps then run in order (selection, read data,
 * authentication, first AC, completion), each working on the state the previous one left, which
 * emvGetTlvData reads back. initConfig builds the terminal parameters and one CA public key whose
 * checksum is computed from that key's own fields.
 */
package jaldevan;

import com.pax.standin.Card;
import com.pax.standin.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import jaldevan.pl.npf.Npf;
import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.emv.models.CompleteTransactionResult;
import jaldevan.pl.npf.emv.models.EmvApp;
import jaldevan.pl.npf.emv.models.EmvInitConfig;
import jaldevan.pl.npf.emv.models.EmvParams;
import jaldevan.pl.npf.emv.models.PinCallbackImplementation;
import jaldevan.pl.npf.emv.models.StartTransactionResult;
import jaldevan.pl.npf.emv.models.TerminalAIDData;
import jaldevan.pl.npf.emv.models.UnknownTLVDataCallbackImplementation;
import jaldevan.pl.npf.pal.enums.ECheckMode;
import jaldevan.pl.npf.utils.Utils;

/**
 * A caller of the EMV library: initialises Npf on the stand-in PAX terminal and runs one contact EMV
 * transaction (selection, card data, authentication, online PIN, online approval), printing what comes back.
 * Run: mvn -q -B test -Dtest=NpfExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NpfExample {

    @Test
    public void contactTransaction() throws Exception {
        // Runs before any call through Npf.pal or Npf.emv.
        Npf.initialize(RuntimeEnvironment.getApplication());

        // the terminal's keys and configuration
        Npf.pal.pedWriteTIK((byte) 1, (byte) 0, Utils.str2Bcd("6AC292FAA1315B4D858AB3A3D7D5933A"),
                Utils.str2Bcd("FFFF9876543210E00000"), ECheckMode.KCV_NONE, null); // DUKPT key for the online PIN
        // Both callbacks are set before emvInit, so they are in place for the whole transaction.
        Npf.emv.setPinCallback(new PinCallbackImplementation());
        Npf.emv.setUnknownTLVDataCallback(new UnknownTLVDataCallbackImplementation());
        Npf.emv.emvInit(initConfig());
        // The listed AID is a 5-byte prefix of the card application's AID A0000000031010.
        TerminalAIDData visa = new TerminalAIDData();
        visa.setAid(Utils.str2Bcd("A000000003"));
        visa.setAppSelectionIndicator((byte) 0);
        Npf.emv.emvSetTerminalListOfAIDs(Collections.singletonList(visa));

        // the cardholder inserts a card and will type 1234 at the PIN prompt
        String pan = "4761739001010010";
        // pan is spliced into the record hex in two places, so both copies always carry the same
        // number.
        Device.contactCard = new Card().app("A0000000031010", "VISA CREDIT", 1,
                "5A08" + pan + "5F2403491231" + "5712" + pan + "D491220100000000000F" + "8C0B9F02069F03069F1A029505"
                        + "8E0A00000000000000004203" + "820238008F0192" + "9F0F050000040000");
        // Queued before selection starts, so the digits are already waiting when the PIN is asked
        // for.
        Device.keypad.add("1234");

        // emvGetSelectedApplication reads the choice this selection call made.
        List<EmvApp> apps = Npf.emv.emvApplicationSelection(1);
        System.out.println("candidates: " + apps.size() + ", selected " + Npf.emv.emvGetSelectedApplication().getAppName()
                + " " + Utils.bcd2Str(Npf.emv.emvGetSelectedApplication().getAid()));
        Npf.emv.emvReadApplicationData();
        Npf.emv.emvCardDataAuthentication();
        // Tags 0x95 and 0x9F26 are read right after this step, so the print shows the values the
        // first AC left.
        StartTransactionResult start = Npf.emv.emvStartTransaction(1250, 0);
        System.out.println("first AC type " + start.getAcType() + " (2 = ARQC), PIN type " + start.getPinType()
                + ", TVR " + Utils.bcd2Str(Npf.emv.emvGetTlvData((short) 0x95))
                + ", ARQC " + Utils.bcd2Str(Npf.emv.emvGetTlvData((short) 0x9F26)));

        // the host approved: complete with its script
        CompleteTransactionResult done = Npf.emv.emvCompleteTransaction(0, Utils.str2Bcd("720E9F18041122334486058424000000"));
        // Reading 0x9F26 again after completion gives whatever the second AC left under that tag,
        // not the first cryptogram.
        System.out.println("second AC type " + done.getAcType() + " (1 = TC), TC " + Utils.bcd2Str(Npf.emv.emvGetTlvData((short) 0x9F26))
                + ", script results " + Utils.bcd2Str(done.getResult()));
    }

    /**
     * Builds the init configuration: merchant and terminal parameters plus one CA public key.
     */
    private static EmvInitConfig initConfig() throws Exception {
        EmvParams p = new EmvParams();
        p.setMerchName("SHOP");
        p.setMerchCateCode("5411");
        p.setMerchId("MERCHANT0000001");
        p.setTermId("TERM0001");
        p.setTerminalType(new byte[]{0x22});
        p.setCapability(new byte[]{(byte) 0xE0, (byte) 0xE8, (byte) 0xC8});
        p.setExCapability(new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01});
        p.setTransCurrExp(2);
        p.setReferCurrExp(2);
        p.setReferCurrCode("978");
        p.setCountryCode("250");
        p.setTransCurrCode("978");
        p.setTransType(new byte[]{0x00});
        p.setGetDataPin("1");
        p.setSurportPseSel(true);

        CaPublicKey capk = new CaPublicKey();
        byte[] rid = Utils.str2Bcd("A000000003");
        // Each byte is 0x80 + i cut to eight bits: i = 0 gives 0x80, i = 127 gives 0xFF, and i =
        // 128 wraps to 0x00.
        byte[] modulus = new byte[176];
        for (int i = 0; i < modulus.length; i++) {
            modulus[i] = (byte) (0x80 + i);
        }
        // The digest covers RID, key index 0x92, modulus and exponent 0x03, in that order and with
        // the same values set on capk below. A change to any of these must be made in both places,
        // or the checksum will not match the key.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(rid);
        sha1.update((byte) 0x92);
        sha1.update(modulus);
        sha1.update((byte) 0x03);
        capk.setRid(rid);
        capk.setKeyIndexTerminal((byte) 0x92);
        capk.setKeyModulus(modulus);
        capk.setKeyExponent(new byte[]{0x03});
        // digest() ends the hash and yields the 20-byte SHA-1 value.
        capk.setCheckSum(sha1.digest());

        EmvInitConfig config = new EmvInitConfig();
        // The allowed PIN lengths are given as comma-separated text.
        config.setPossiblePinLengths("4,5,6");
        config.setPinTimeout(30);
        // The key is copied into an ArrayList, which, unlike the singleton list, can be modified.
        config.setCaPublicKeys(new java.util.ArrayList<>(Collections.singletonList(capk)));
        config.setEmvParams(p);
        return config;
    }
}
