package jaldevan.pl.npf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.pax.standin.Card;
import com.pax.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jaldevan.pl.npf.ctls.exceptions.CtlsException;
import jaldevan.pl.npf.ctls.models.ACType;
import jaldevan.pl.npf.emv.exceptions.EmvException;
import jaldevan.pl.npf.pal.enums.ECheckMode;
import jaldevan.pl.npf.pal.enums.EPedKeyType;
import jaldevan.pl.npf.pal.enums.EPinBlockMode;
import jaldevan.pl.npf.pal.exceptions.MagException;
import jaldevan.pl.npf.pal.exceptions.PedException;
import jaldevan.pl.npf.pal.exceptions.PrintException;
import jaldevan.pl.npf.utils.Utils;

/** Decisions and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NpfRulesTest {

    @Before
    public void setUp() {
        Device.reset();
        Npf.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void contactEmvApplicationSelectionErrors() throws Exception {
        Npf.emv.emvInit(Fixtures.emvInitConfig());
        Npf.emv.emvSetTerminalListOfAIDs(Fixtures.terminalAids());
        // no card in the slot, then a card none of whose AIDs the terminal knows
        assertThrows(EmvException.ICCardResetFailedEmvException.class, () -> Npf.emv.emvApplicationSelection(1));
        Device.contactCard = new Card().app("A0000000041010", "MASTERCARD", 1, Fixtures.t("5A", Fixtures.PAN));
        assertThrows(EmvException.NoAppSupportedEmvException.class, () -> Npf.emv.emvApplicationSelection(2));
    }

    private static int payWave(long amount, Card card) throws Exception {
        Npf.ctls.ctlsInit(Fixtures.ctlsInitConfig());
        Npf.ctls.ctlsUpdateConfig(Fixtures.ctlsUpdateConfig());
        Npf.ctls.ctlsUpdatePreProcInfo(amount, 0, 1, (byte) 0x00, "491217", "142000", Fixtures.combinations());
        Device.contactlessCard = card;
        Npf.ctls.ctlsAppSelection();
        return Npf.ctls.ctlsProcessTransaction().getAcType().type;
    }

    @Test
    public void payWaveLimitsAndErrors() throws Exception {
        assertThrows(CtlsException.UnknownKernelCtlsException.class, () -> Npf.ctls.ctlsGetTlvData(0x9F02));
        // below the floor limit: approved offline; an expired card then is declined
        assertEquals(ACType.AC_TC, payWave(1000, Fixtures.contactlessCard("491231")));
        assertEquals(ACType.AC_AAC, payWave(1000, Fixtures.contactlessCard("200131")));
        // above the CVM limit the card's CTQ asks for online PIN
        assertEquals(ACType.AC_ARQC, payWave(6000, Fixtures.contactlessCard("491231")));
        assertEquals(0x42, Npf.ctls.ctlsGetCvmResults()[0]);
        // a card whose PDOL does not ask for the TTQ is not a qVSDC card: reselect
        Card noTtq = new Card().app("A0000000031010", "VISA", 1, Fixtures.t("9F38", "9F0206") + Fixtures.t("82", "2000"));
        assertThrows(CtlsException.ReselectAppCtlsException.class, () -> payWave(1000, noTtq));
        // at or above the contactless transaction limit the card must be used by contact
        assertThrows(CtlsException.UseContactCtlsException.class, () -> payWave(100000, Fixtures.contactlessCard("491231")));
    }

    @Test
    public void palErrorPaths() throws Exception {
        assertFalse(Npf.pal.iccDetect((byte) 0, 50)); // no card inserted
        Npf.pal.magOpen();
        assertThrows(MagException.class, () -> Npf.pal.magRead()); // nothing swiped

        byte[] key = Utils.str2Bcd("0123456789ABCDEFFEDCBA9876543210");
        assertThrows(PedException.class, () -> Npf.pal.pedWriteKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TPK, (byte) 2,
                key, ECheckMode.KCV_ENCRYPT_0, new byte[]{1, 2, 3, 4})); // wrong check value
        Npf.pal.pedWriteKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TPK, (byte) 2, key, ECheckMode.KCV_NONE, null);
        byte[] pan = "0000401234567890".getBytes();
        Device.keypad.add("123");
        assertThrows(PedException.class, () -> Npf.pal.pedGetPinBlock((byte) 2, "4,5,6", pan, EPinBlockMode.ISO9564_0, 1000));

        Device.paperOut = true;
        Npf.pal.prnStr("X", "UTF-8");
        assertThrows(PrintException.class, () -> Npf.pal.prnStart());
    }
}
