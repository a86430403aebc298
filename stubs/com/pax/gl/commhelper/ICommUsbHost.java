// Stand-in for the PAX SDK (GLComm helper, USB host link): only the members UsbPaxThread calls.
// Not the vendor's code; implemented over Android's UsbManager by PaxGLComm.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.List;

public interface ICommUsbHost {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        List<UsbInterface> getDeviceInterfaces();

        boolean isPaxDevice();
    }

    /** The USB devices attached to this host. */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /** Selects the device and its interface: usbInterface, or the one at interfaceIndex when null. */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /** The bytes received within the receive timeout; empty when none came. */
    byte[] recvNonBlocking() throws CommException;

    void setRecvTimeout(int timeoutMs);
}
