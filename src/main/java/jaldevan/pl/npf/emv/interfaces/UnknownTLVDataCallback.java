package jaldevan.pl.npf.emv.interfaces;

import com.pax.jemv.clcommon.ByteArray;

/**
 * <p>Handles unknown TLV data encountered during transaction processing.</p>
 */
public interface UnknownTLVDataCallback {
    /**
     * tag is a signed short, so two-byte tags such as 0x9F02 arrive negative; mask with 0xFFFF to
     * compare.
     */
    int unknown(short tag, ByteArray tlvData);
}
