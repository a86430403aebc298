package jaldevan.pl.npf.emv.models;

import android.util.Log;

import jaldevan.pl.npf.Npf;
import jaldevan.pl.npf.emv.exceptions.EmvException;
import jaldevan.pl.npf.emv.interfaces.PinCallback;
import jaldevan.pl.npf.emv.interfaces.PinCallbackUI;
import jaldevan.pl.npf.pal.enums.EDUKPTPinMode;
import jaldevan.pl.npf.pal.exceptions.PedException;
import jaldevan.pl.npf.utils.Utils;

/**
 * Called by the kernel when a PIN is needed. Online PINs are captured through DUKPT in ISO 9564
 * format 0. Offline PINs are only logged here.
 */
public class PinCallbackImplementation implements PinCallback {
    private final static String TAG = "PIN CALLBACK";
    private PinCallbackUI pinCallbackUI = null;

    @Override
    public int callback(int tryFlag, int remainCnt, boolean isPinOnline) {
        // The UI is prepared before either branch and gets the kernel's try flag and remaining
        // count.
        if (this.pinCallbackUI != null) pinCallbackUI.prepareScreenForPinInput(tryFlag, remainCnt);

        if (!isPinOnline) {
            Log.i(TAG, "pin offline");
        } else {
            Log.i(TAG, "pin online");

            try {

                byte[] track2Data = new byte[]{};
                try {
                    // Tag 0x57 is Track 2 Equivalent Data.
                    track2Data = Npf.emv.emvGetTlvData((short) 0x57);
                } catch (EmvException e) {
                    e.printStackTrace();
                }
                // In hex, the PAN ends at the 'D' separator, and 'F' pads an odd length. Example:
                // "4111111111111111D25..." gives "4111111111111111".
                var pan = Utils.bcd2Str(track2Data).split("F")[0].split("D")[0];
                // 12 rightmost PAN digits without the check digit, zero-padded on the left
                var panDigits = "000000000000" + pan.substring(0, Math.max(pan.length() - 1, 0));
                var panArray = panDigits.substring(panDigits.length() - 12).getBytes();
                // Four zero bytes, then the 12 PAN digits as ASCII, 16 bytes in all. For
                // 4111111111111111 the digits are "111111111111". Shorter PANs are padded
                // on the left with zeros.
                var dataIn = new byte[16];
                dataIn[0] = 0x00;
                dataIn[1] = 0x00;
                dataIn[2] = 0x00;
                dataIn[3] = 0x00;
                System.arraycopy(panArray, 0, dataIn, 4, panArray.length);

                Npf.pal.pedGetPinDukpt(
                        (byte) 0x01,
                        "4",
                        dataIn,
                        EDUKPTPinMode.ISO9564_0,
                        200_000
                );

            } catch (PedException e) {
                e.printStackTrace();
                // no PIN block was captured: the kernel gets the PIN-entry timeout code
                return -8;
            }
        }

        return 0;
    }

    @Override
    public int pinOk() {
        return 0;
    }

    public void registerPinCallbackUI(PinCallbackUI pinCallbackUI) {
        this.pinCallbackUI = pinCallbackUI;
    }
}
