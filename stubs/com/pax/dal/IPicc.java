// Stand-in for the PAX device SDK: the contactless card reader and its LEDs.
package com.pax.dal;

import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

public interface IPicc {
    void open() throws PiccDevException;
    void close() throws PiccDevException;
    PiccCardInfo detect(EDetectMode mode) throws PiccDevException;
    void setLed(byte led) throws PiccDevException;
}
