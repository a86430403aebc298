// Stand-in for the PAX device SDK: kernel configuration of the contact kernel.
package com.pax.jemv.emv.model;

public class EmvMCKParam {
    public EmvEXTMParam extmParam = new EmvEXTMParam();
    public byte ucBypassPin, ucBatchCapture;
}
