// Stand-in for the PAX SDK (GLComm helper): the exception its link calls throw.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
