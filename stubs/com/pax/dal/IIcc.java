// Stand-in for the PAX device SDK: the contact card reader.
package com.pax.dal;

import com.pax.dal.exceptions.IccDevException;

public interface IIcc {
    void close(byte slot) throws IccDevException;
}
