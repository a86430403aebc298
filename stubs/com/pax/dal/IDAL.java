// Stand-in for the PAX device SDK: the device access layer (implemented by com.pax.standin.Device).
package com.pax.dal;

import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;

public interface IDAL {
    ISys getSys();
    IPed getPed(EPedType type);
    IMag getMag();
    IIcc getIcc();
    ICardReaderHelper getCardReaderHelper();
    IPicc getPicc(EPiccType type);
    IPrinter getPrinter();
}
