/*
 * Holds one terminal AID and its application selection indicator, both read through
 * ByteArrayConverter, and builds the PAX EMV_APPLIST record from them.
 */
package jaldevan.pl.npf.emv.models;

import com.pax.jemv.clcommon.EMV_APPLIST;

import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.convert.Convert;

public class TerminalAIDData {
    @Convert(ByteArrayConverter.class)
    private byte[] aid;
    @Convert(ByteArrayConverter.class)
    private byte[] appSelectionIndicator;

    /**
     * The result shares the aid array instead of copying it. aidLen is the array length cast to
     * byte, and only the first indicator byte is used, so aid must be non-null and the indicator
     * must hold at least one byte.
     */
    public EMV_APPLIST toEmvApplist() {
        EMV_APPLIST aidParam = new EMV_APPLIST();
        aidParam.aid = getAid();
        aidParam.aidLen = (byte) getAid().length;
        aidParam.selFlag = appSelectionIndicator[0];
        return aidParam;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte getAppSelectionIndicator() {
        return appSelectionIndicator[0];
    }

    /**
     * Replaces whatever array was held with a new one-byte array.
     */
    public void setAppSelectionIndicator(byte appSelectionIndicator) {
        this.appSelectionIndicator = new byte[1];
        this.appSelectionIndicator[0] = appSelectionIndicator;
    }
}
