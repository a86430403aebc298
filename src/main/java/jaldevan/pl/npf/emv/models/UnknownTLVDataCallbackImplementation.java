/*
 * Fills in values for EMV tags the callback is asked about by writing into the caller's ByteArray
 * buffer: transaction date, terminal serial number, transaction time, a random unpredictable
 * number, and zeros for tag 0xFF01. Each case copies exactly data.data.length bytes, so the buffer
 * length the caller supplies decides how much is written. A recognised tag returns 0 even when the
 * platform call throws BaseSystemException or returns null, in which case the buffer is left as it
 * was; any other tag returns TLV_OTHER_ERROR.
 */
package jaldevan.pl.npf.emv.models;

import jaldevan.pl.npf.pal.enums.ETermInfoKey;
import com.pax.jemv.clcommon.ByteArray;

import java.util.Arrays;

import jaldevan.pl.npf.Npf;
import jaldevan.pl.npf.emv.interfaces.UnknownTLVDataCallback;
import jaldevan.pl.npf.pal.exceptions.BaseSystemException;
import jaldevan.pl.npf.utils.Utils;

public class UnknownTLVDataCallbackImplementation implements UnknownTLVDataCallback {
    /**
     * Result for tags that have no case below; 0 means the tag was handled.
     */
    private static final int TLV_OTHER_ERROR = -30;

    @Override
    public int unknown(short tag, ByteArray data) {
        int result = 0;
        // tags above 0x7FFF arrive as negative shorts
        switch (tag & 0xFFFF) {
            case 0x9A: // transaction date
                try {
                    String date = Npf.pal.getDate();

                    if (date != null) {
                        // Takes characters 2 to 7 of the platform date string and packs them with
                        // Utils.str2Bcd. A string shorter than 8 characters makes substring throw,
                        // and that exception is not a BaseSystemException, so it leaves this
                        // method. The packed result must also be at least as long as the buffer.
                        byte[] temp = Utils.str2Bcd(date.substring(2, 8));
                        System.arraycopy(temp, 0, data.data, 0, data.data.length);
                    }
                } catch (BaseSystemException e) {
                    e.printStackTrace();
                }

                break;

            case 0x9F1E: // terminal serial number
                try {
                    String terminalSerialNo = (String) Npf.pal.getTermInfo().get(ETermInfoKey.SN);
                    if (terminalSerialNo != null) {
                        // Uses the serial number's default-charset bytes, which must be at least
                        // as long as the buffer for the copy to succeed.
                        System.arraycopy(terminalSerialNo.getBytes(), 0, data.data, 0, data.data.length);
                    }
                } catch (BaseSystemException e) {
                    e.printStackTrace();
                }
                break;

            case 0x9F21: // transaction time
                try {
                    String time = Npf.pal.getDate();

                    if (time != null) {
                        // Takes everything from index 8 of the same date string and packs it as
                        // BCD to fill the time buffer.
                        System.arraycopy(Utils.str2Bcd(time.substring(8)), 0, data.data, 0, data.data.length);
                    }
                } catch (BaseSystemException e) {
                    e.printStackTrace();
                }
                break;

            case 0x9F37: // unpredictable number
                try {
                    // Requests exactly as many random bytes as the buffer holds.
                    byte[] unpredictableNumber = Npf.pal.pciGetRandom(data.data.length);

                    if (unpredictableNumber != null) {
                        System.arraycopy(unpredictableNumber, 0, data.data, 0, data.data.length);
                    }
                } catch (BaseSystemException e) {
                    e.printStackTrace();
                }
                break;

            case 0xFF01:
                // Zero-fills the whole buffer, whatever its length, with no platform call.
                Arrays.fill(data.data, (byte) 0x00);
                break;

            default:
                result = TLV_OTHER_ERROR;
                break;
        }
        return result;
    }
}
