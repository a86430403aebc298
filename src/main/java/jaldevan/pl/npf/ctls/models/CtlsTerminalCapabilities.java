/*
 * Carries the contactless terminal capability bytes, the additional capability bytes and a kernel
 * id. Each is a required byte-array element that Simple XML converts through ByteArrayConverter.
 */
package jaldevan.pl.npf.ctls.models;

import jaldevan.pl.npf.utils.ByteArrayConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class CtlsTerminalCapabilities {
    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] ctlsTermCapabilities;

    public byte[] getCtlsTermCapabilities() {
        return ctlsTermCapabilities;
    }

    public void setCtlsTermCapabilities(byte[] ctlsTermCapabilities) {
        this.ctlsTermCapabilities = ctlsTermCapabilities;
    }

    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] ctlsAddTermCapabilities;

    public byte[] getCtlsAddTermCapabilities() {
        return ctlsAddTermCapabilities;
    }

    public void setCtlsAddTermCapabilities(byte[] ctlsAddTermCapabilities) {
        this.ctlsAddTermCapabilities = ctlsAddTermCapabilities;
    }

    public byte getKernelId() {
        // An empty array yields 0, but a null kernelId (never set or deserialized) still throws
        // NullPointerException.
        return kernelId.length > 0 ? kernelId[0] : 0;
    }

    public void setKernelId(byte kernelId) {
        // Always installs a fresh one-byte array. The array overload instead keeps the caller's
        // array by reference.
        this.kernelId = new byte[1];
        this.kernelId[0] = kernelId;
    }

    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }

    @Element
    @Convert(ByteArrayConverter.class)
    private byte[] kernelId;
}
