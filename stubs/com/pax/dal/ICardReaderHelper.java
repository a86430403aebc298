// Stand-in for the PAX device SDK: polling the card readers for a card.
package com.pax.dal;

import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PiccDevException;

public interface ICardReaderHelper {
    PollingResult polling(EReaderType readerType, int timeMs) throws MagDevException, IccDevException, PiccDevException;
    void stopPolling();
}
