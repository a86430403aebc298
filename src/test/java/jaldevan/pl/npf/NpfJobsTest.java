/*
 * Exercises the library through its three entry points: Npf.pal for device functions (beeper,
 * printer, card readers, PED keys, DES, MAC, DUKPT, RSA, terminal info), Npf.emv for a contact EMV
 * flow and Npf.ctls for a contactless flow. All run on the Device class, whose static fields hold
 * the inserted or tapped card, the keyed PIN, the printed paper and the beeps. setUp resets Device
 * and rebuilds the Npf fields before each test, because both are static and would otherwise carry
 * state from one test to the next. Where the test can compute an expected cryptogram, it does so
 * with the JDK's DESede through tdes; otherwise it checks against a fixed value.
 */
package jaldevan.pl.npf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pax.standin.Card;
import com.pax.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jaldevan.pl.npf.ctls.models.ACType;
import jaldevan.pl.npf.ctls.models.AppSelectionResult;
import jaldevan.pl.npf.ctls.models.CtlsCandidateEntry;
import jaldevan.pl.npf.ctls.models.ProcessTransactionResult;
import jaldevan.pl.npf.ctls.models.TransactionPath;
import jaldevan.pl.npf.emv.models.CompleteTransactionResult;
import jaldevan.pl.npf.emv.models.EmvApp;
import jaldevan.pl.npf.emv.models.PinCallbackImplementation;
import jaldevan.pl.npf.emv.models.StartTransactionResult;
import jaldevan.pl.npf.emv.models.UnknownTLVDataCallbackImplementation;
import jaldevan.pl.npf.pal.enums.EBeepMode;
import jaldevan.pl.npf.pal.enums.ECheckMode;
import jaldevan.pl.npf.pal.enums.EDetectMode;
import jaldevan.pl.npf.pal.enums.EDUKPTPinMode;
import jaldevan.pl.npf.pal.enums.EFontTypeAscii;
import jaldevan.pl.npf.pal.enums.EFontTypeExtCode;
import jaldevan.pl.npf.pal.enums.EPedDesMode;
import jaldevan.pl.npf.pal.enums.EPedKeyType;
import jaldevan.pl.npf.pal.enums.EPedMacMode;
import jaldevan.pl.npf.pal.enums.EPedRsaMode;
import jaldevan.pl.npf.pal.enums.EPinBlockMode;
import jaldevan.pl.npf.pal.enums.ETermInfoKey;
import jaldevan.pl.npf.pal.models.DUKPTResult;
import jaldevan.pl.npf.pal.models.RSAKeyInfo;
import jaldevan.pl.npf.utils.Utils;

/** The library's jobs through Npf.pal / Npf.emv / Npf.ctls on the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class NpfJobsTest {
    /**
     * Sixteen bytes, a double-length triple-DES key, used as master key, data key and MAC key; its
     * digits are those of the BDK named in the DUKPT test.
     */
    static final byte[] KEY = Utils.str2Bcd("0123456789ABCDEFFEDCBA9876543210");

    @Before
    public void setUp() {
        // Device keeps its state in static fields, so without this reset queued keypad entries,
        // cards, paper and beeps from one test would reach the next.
        Device.reset();
        // Cleared so the instanceof checks in initializeSetsPalEmvAndCtls can only see objects set
        // by the initialize call below.
        Npf.pal = null;
        Npf.emv = null;
        Npf.ctls = null;
        Npf.initialize(RuntimeEnvironment.getApplication());
    }

    static byte[] tdes(byte[] key, byte[] data, int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key is widened to a 24-byte K1|K2|K1 key by appending its first 8 bytes; a
        // key already 24 bytes long keeps its own 24 bytes after copyOf. Data must be a multiple
        // of 8 bytes, since ECB runs without padding.
        c.init(mode, new SecretKeySpec(Arrays.copyOf(Utils.str2Bcd(Utils.bcd2Str(key) + Utils.bcd2Str(key).substring(0, 16)), 24), "DESede"));
        return c.doFinal(data);
    }

    @Test
    public void initializeSetsPalEmvAndCtls() throws Exception {
        assertTrue(Npf.pal instanceof PalImplementation);
        assertTrue(Npf.emv instanceof EmvImplementation);
        assertTrue(Npf.ctls instanceof CtlsImplementation);
    }

    @Test
    public void beep() throws Exception {
        assertTrue(Npf.pal.beep(EBeepMode.FREQUENCE_LEVEL_3, 150));
        // Device records each beep as {level, duration}, so level 3 with 150 appears as {3, 150}.
        assertArrayEquals(new int[]{3, 150}, Device.beeps.get(0));
    }

    @Test
    public void printing() throws Exception {
        Npf.pal.prnInit();
        Npf.pal.prnSelectFont(EFontTypeAscii.FONT_8_32, EFontTypeExtCode.FONT_16_32);
        Npf.pal.prnStr("SHOP\nTOTAL 12.00\n", "UTF-8");
        assertEquals(64, Npf.pal.prnGetDotLine());
        assertEquals(0, Npf.pal.prnStatus());
        Npf.pal.prnStart();
        // The string is split at its newlines and the trailing one yields no empty line, so paper
        // holds exactly two entries.
        assertEquals(Arrays.asList("SHOP", "TOTAL 12.00"), Device.paper);
    }

    @Test
    public void cardDetection() throws Exception {
        // Index 1 of the three tracks is track 2, which magRead returns through getTrack2; the
        // others stay null.
        Device.swipedTracks = new String[]{null, Fixtures.PAN + "=49122010000000000000", null};
        Npf.pal.magOpen();
        assertTrue(Npf.pal.magSwiped());
        assertEquals(Fixtures.PAN + "=49122010000000000000", Npf.pal.magRead().getTrack2());
        Npf.pal.magClose();

        Device.contactCard = Fixtures.contactCard();
        assertTrue(Npf.pal.iccDetect((byte) 0, 1000));
        Npf.pal.iccClose((byte) 0);

        Card tapped = Fixtures.contactlessCard("491231");
        Device.contactlessCard = tapped;
        Npf.pal.piccOpen();
        // piccDetect must report the tapped card's uid as its serial info.
        assertArrayEquals(tapped.uid, Npf.pal.piccDetect(EDetectMode.EMV_AB).getSerialInfo());
        Npf.pal.piccClose();
    }

    @Test
    public void pedKeyLoadingAndPinEntry() throws Exception {
        byte[] tmk = KEY;
        byte[] tpk = Utils.str2Bcd("1111111111111111FEDCBA9876543210");
        Npf.pal.pedWriteKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 1, tmk, ECheckMode.KCV_NONE, null);
        // The check value is the first 4 bytes of the clear PIN key encrypting 8 zero bytes, the
        // form this pedWriteKey call with KCV_ENCRYPT_0 is expected to accept.
        byte[] kcv = Arrays.copyOf(tdes(tpk, new byte[8], Cipher.ENCRYPT_MODE), 4);
        // the PIN key arrives encrypted under the master key, checked by its KCV
        Npf.pal.pedWriteKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TPK, (byte) 2, tdes(tmk, tpk, Cipher.ENCRYPT_MODE), ECheckMode.KCV_ENCRYPT_0, kcv);
        // pedGetKcv must return the same 4 bytes, showing slot 2 holds the clear key recovered
        // under the master key in slot 1.
        assertArrayEquals(kcv, Npf.pal.pedGetKcv(EPedKeyType.TPK, (byte) 2, (byte) 0, null));

        Device.keypad.add("1234");
        // Uses the 1234 queued above, lengths 4 to 6 and a 30000 timeout; the PAN block goes in as
        // the ASCII bytes of its 16 digits, not as packed BCD.
        byte[] block = Npf.pal.pedGetPinBlock((byte) 2, "4,5,6", "0000401234567890".getBytes(), EPinBlockMode.ISO9564_0, 30000);
        // ISO 9564 format 0: 041234FFFFFFFFFF xor 0000401234567890
        assertArrayEquals(Utils.str2Bcd("041274EDCBA9876F"), tdes(tpk, block, Cipher.DECRYPT_MODE));
    }

    @Test
    public void desAndMac() throws Exception {
        Npf.pal.pedWriteKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TDK, (byte) 3, KEY, ECheckMode.KCV_NONE, null);
        Npf.pal.pedWriteKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TAK, (byte) 4, KEY, ECheckMode.KCV_NONE, null);
        byte[] plain = Utils.str2Bcd("0123456789ABCDE7");
        byte[] cipher = Npf.pal.pedCalcDES((byte) 3, plain, EPedDesMode.ENCRYPT);
        assertArrayEquals(Utils.str2Bcd("7F1D0A77826B8AFF"), cipher);
        // des, a separate call from pedCalcDES, must decrypt with the same slot 3 key and give the
        // plain block back.
        assertArrayEquals(plain, Npf.pal.des((byte) 3, cipher, EPedDesMode.DECRYPT));

        // MODE_02 is the ANSI X9.19 MAC (computed apart with the JDK's DES)
        assertArrayEquals(Utils.str2Bcd("3B860F37404B3139"),
                Npf.pal.pedGetMac((byte) 4, "MESSAGE TO MAC, 24 BYTES".getBytes(), EPedMacMode.MODE_02));
    }

    @Test
    public void dukptPinUnderAnsiX924TestKey() throws Exception {
        // IPEK of BDK 0123456789ABCDEFFEDCBA9876543210 for KSN FFFF9876543210E00000
        Npf.pal.pedWriteTIK((byte) 1, (byte) 0, Utils.str2Bcd("6AC292FAA1315B4D858AB3A3D7D5933A"),
                Utils.str2Bcd("FFFF9876543210E00000"), ECheckMode.KCV_NONE, null);
        // Advancing moves the KSN counter from ...E00000 to ...E00001, which pedGetDukptKSN reads
        // back.
        Npf.pal.pedDukptIncreaseKsn((byte) 1);
        assertArrayEquals(Utils.str2Bcd("FFFF9876543210E00001"), Npf.pal.pedGetDukptKSN((byte) 1));
        Device.keypad.add("1234");
        DUKPTResult pin = Npf.pal.pedGetPinDukpt((byte) 1, "4", "0000401234567890".getBytes(), EDUKPTPinMode.ISO9564_0, 30000);
        // The PIN call reports the same KSN, so it uses the current counter without advancing it
        // first.
        assertArrayEquals(Utils.str2Bcd("FFFF9876543210E00001"), pin.getKsn());
        assertArrayEquals(Utils.str2Bcd("1B9C1845EB993A7A"), pin.getResult());
    }

    @Test
    public void rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        // A 1024-bit modulus has its top bit set, so toByteArray adds a leading zero sign byte and
        // gives 129 bytes; dropping it leaves the 128 unsigned bytes.
        byte[] modulus = Arrays.copyOfRange(pub.getModulus().toByteArray(), 1, 129); // unsigned, 128 bytes

        // a PED key through RSAHelper: raw RSA with the private exponent, checked with the public one
        Npf.pal.pedWriteRsaKey((byte) 1, new RSAKeyInfo(modulus, priv.getPrivateExponent().toByteArray(), null));
        byte[] message = new byte[128];
        // A 128-byte block whose value is 0x42 lies below the modulus, so raw RSA round-trips it
        // exactly.
        message[127] = 0x42;
        byte[] signature = Npf.pal.pedRsaRecover((byte) 1, message).getData();
        // Raising the returned signature to the public exponent gives the message back only if the
        // PED used this pair's private exponent.
        assertEquals(new BigInteger(1, message), new BigInteger(1, signature).modPow(pub.getPublicExponent(), pub.getModulus()));

        // software RSA through the GL: PKCS#1 public-key encryption, private-key decryption
        byte[] secret = "PIN KEY".getBytes();
        byte[] encrypted = Npf.pal.rsa(modulus, pub.getPublicExponent().toByteArray(), secret, EPedRsaMode.ENCRYPT_PUBLIC);
        // Decrypting with the private exponent must return the original bytes.
        assertArrayEquals(secret, Npf.pal.rsa(modulus, priv.getPrivateExponent().toByteArray(), encrypted, EPedRsaMode.DECRYPT_PRIVATE));
    }

    @Test
    public void terminalInfo() throws Exception {
        assertEquals(Device.serialNumber, Npf.pal.getTermInfo().get(ETermInfoKey.SN));
        Npf.pal.setDate("20300615120000");
        // The clock keeps running after setDate, so only the prefix through the hour is compared.
        assertTrue(Npf.pal.getDate().startsWith("2030061512"));
        // pciGetRandom must return exactly the 16 bytes asked for.
        assertEquals(16, Npf.pal.pciGetRandom(16).length);
    }

    /** The DUKPT key the PIN callback uses (group 1), the callbacks, the terminal's AIDs and the card inserted. */
    static void insertContactCard() throws Exception {
        // The same IPEK and KSN as the DUKPT test, in group 1; the callbacks are set before
        // emvInit and the AID list after it.
        Npf.pal.pedWriteTIK((byte) 1, (byte) 0, Utils.str2Bcd("6AC292FAA1315B4D858AB3A3D7D5933A"),
                Utils.str2Bcd("FFFF9876543210E00000"), ECheckMode.KCV_NONE, null);
        Npf.emv.setPinCallback(new PinCallbackImplementation());
        Npf.emv.setUnknownTLVDataCallback(new UnknownTLVDataCallbackImplementation());
        Npf.emv.emvInit(Fixtures.emvInitConfig());
        Npf.emv.emvSetTerminalListOfAIDs(Fixtures.terminalAids());
        Device.contactCard = Fixtures.contactCard();
    }

    @Test
    public void contactEmvTransaction() throws Exception {
        insertContactCard();
        Device.keypad.add("1234");

        List<EmvApp> candidates = Npf.emv.emvApplicationSelection(1);
        assertEquals(Arrays.asList("VISA CREDIT", "VISA ELECTRON"), Arrays.asList(candidates.get(0).getAppName(), candidates.get(1).getAppName()));
        // VISA CREDIT, listed first, must also be the application selected.
        assertArrayEquals(Utils.str2Bcd("A0000000031010"), Npf.emv.emvGetSelectedApplication().getAid());
        Npf.emv.emvReadApplicationData();
        Npf.emv.emvCardDataAuthentication();

        // Amount 1250, other amount 0; 9F02 must hold it as 000000001250, 9F1E the first 8
        // characters of the serial number as ASCII, and 9F26 an 8-byte cryptogram.
        StartTransactionResult start = Npf.emv.emvStartTransaction(1250, 0);
        assertEquals(ACType.AC_ARQC, start.getAcType()); // online PIN entered, the card's IAC-online asks to go online
        assertEquals(1, start.getPinType());
        assertArrayEquals(Utils.str2Bcd("000000001250"), Npf.emv.emvGetTlvData((short) 0x9F02));
        assertArrayEquals(Device.serialNumber.substring(0, 8).getBytes(), Npf.emv.emvGetTlvData((short) 0x9F1E));
        assertEquals(8, Npf.emv.emvGetTlvData((short) 0x9F26).length);

        // approved online, with one issuer script
        byte[] script = Utils.str2Bcd("720E9F18041122334486058424000000");
        // The card must finish with a TC, and the result must be 2011223344, whose last four bytes
        // are those that follow 9F1804 in the script.
        CompleteTransactionResult done = Npf.emv.emvCompleteTransaction(0, script);
        assertEquals(ACType.AC_TC, done.getAcType());
        assertArrayEquals(Utils.str2Bcd("2011223344"), done.getResult());
    }

    @Test
    public void contactlessPayWaveTransaction() throws Exception {
        Npf.ctls.ctlsInit(Fixtures.ctlsInitConfig());
        Npf.ctls.ctlsUpdateConfig(Fixtures.ctlsUpdateConfig());
        // Preprocessing follows init and config here; the amount 3000 is read back later from 9F02
        // as 000000003000.
        Npf.ctls.ctlsUpdatePreProcInfo(3000, 0, 1, (byte) 0x00, "491217", "142000", Fixtures.combinations());
        Device.contactlessCard = Fixtures.contactlessCard("491231");

        AppSelectionResult selection = Npf.ctls.ctlsAppSelection();
        assertArrayEquals(Utils.str2Bcd("A0000000031010"), selection.getSelectedAid());
        // ctlsAppSelection must report kernel 3, the id set in the Fixtures app data and
        // combination.
        assertArrayEquals(new byte[]{3}, selection.getKernelId());

        ProcessTransactionResult result = Npf.ctls.ctlsProcessTransaction();
        assertNotNull(result);
        assertEquals(TransactionPath.CLSS_VISA_QVSDC, result.getPath().path);
        assertEquals(ACType.AC_ARQC, result.getAcType().type); // 30.00 is above the 20.00 floor limit
        assertArrayEquals(Utils.str2Bcd("000000003000"), Npf.ctls.ctlsGetTlvData(0x9F02));
        assertEquals(0x1F, Npf.ctls.ctlsGetCvmResults()[0]); // below the CVM limit: no CVM
        // 9F1B is binary, not BCD: 0x07D0 is 2000, the 20.00 floor limit in hundredths.
        assertArrayEquals(new byte[]{0, 0, 0x07, (byte) 0xD0}, Npf.ctls.ctlsGetTlvData(0x9F1B)); // default set's 20.00
    }

    @Test
    public void onlinePinNotEnteredIsNotTakenAsEntered() throws Exception {
        insertContactCard(); // no PIN is keyed: the PED times out

        Npf.emv.emvApplicationSelection(1);
        Npf.emv.emvReadApplicationData();
        Npf.emv.emvCardDataAuthentication();
        Npf.emv.emvStartTransaction(1250, 0);
        // Index 2 is the third TVR byte; the mask 0x0C keeps two PIN bits, of which only 0x08 may
        // be set.
        byte tvr3 = Npf.emv.emvGetTlvData((short) 0x95)[2];
        assertEquals(0x08, tvr3 & 0x0C); // PIN pad present but PIN not entered, not "online PIN entered"
    }

    @Test
    public void rsaRecoverUsesTheGivenKeySlot() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        byte[] modulus = Arrays.copyOfRange(pub.getModulus().toByteArray(), 1, 129);
        // This test writes only slot 2, so a signature that verifies with this pair shows
        // pedRsaRecover read slot 2 rather than some fixed slot.
        Npf.pal.pedWriteRsaKey((byte) 2, new RSAKeyInfo(modulus, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent().toByteArray(), null));
        byte[] message = new byte[128];
        message[127] = 0x42;
        byte[] signature = Npf.pal.pedRsaRecover((byte) 2, message).getData();
        assertEquals(new BigInteger(1, message), new BigInteger(1, signature).modPow(pub.getPublicExponent(), pub.getModulus()));
    }

    @Test
    public void contactlessCandidateListSetBackIsSelectable() throws Exception {
        Npf.ctls.ctlsInit(Fixtures.ctlsInitConfig());
        Npf.ctls.ctlsUpdateConfig(Fixtures.ctlsUpdateConfig());
        Npf.ctls.ctlsUpdatePreProcInfo(1000, 0, 1, (byte) 0x00, "491217", "142000", Fixtures.combinations());
        Device.contactlessCard = Fixtures.contactlessCard("491231");
        Npf.ctls.ctlsPerformPpse();
        // After PPSE, the candidate list is read and written back unchanged before selection.
        Npf.ctls.ctlsSetCandidateList(Npf.ctls.ctlsGetCandidateList());
        CtlsCandidateEntry entry = Npf.ctls.ctlsGetCandidateList().get(0);
        // Only the first ucTmAidLen bytes of the entry's AID buffer count as the AID.
        assertEquals("A0000000031010", Utils.bcd2Str(Arrays.copyOf(entry.getAucTmAID(), entry.getUcTmAidLen())));
        // Selection must still find the Visa AID from the list that was set back.
        assertArrayEquals(Utils.str2Bcd("A0000000031010"), Npf.ctls.ctlsAppSelection().getSelectedAid());
    }
}
