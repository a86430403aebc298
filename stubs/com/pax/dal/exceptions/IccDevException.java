// Stand-in for the PAX device SDK: the checked exception the device layer throws (here raised by the stand-in device in com.pax.standin).
package com.pax.dal.exceptions;

public class IccDevException extends Exception {
    public IccDevException(String message) {
        super(message);
    }
}
