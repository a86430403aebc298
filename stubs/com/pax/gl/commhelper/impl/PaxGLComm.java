// Stand-in for the PAX SDK (GLComm helper): the entry point UsbPaxThread uses, with a USB host link
// written over Android's UsbManager (bulk endpoints of the selected interface). Not the vendor's code.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaxGLComm {

    /** Vendor ids of the readers the project drives through this link (UsbCardReaderThread: "USB_PAX"). */
    private static final int[] PAX_VENDOR_IDS = { 12216, 4660 };

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    private static final class UsbHost implements ICommUsbHost {
        private final UsbManager usbManager;
        private UsbDevice device;
        private UsbInterface usbInterface;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private int recvTimeoutMs = 500;

        UsbHost(UsbManager usbManager) {
            this.usbManager = usbManager;
        }

        @Override
        public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            ArrayList<IUsbDeviceInfo> result = new ArrayList<IUsbDeviceInfo>();
            for (final UsbDevice d : usbManager.getDeviceList().values()) {
                result.add(new IUsbDeviceInfo() {
                    public UsbDevice getDevice() {
                        return d;
                    }

                    public List<UsbInterface> getDeviceInterfaces() {
                        List<UsbInterface> list = new ArrayList<UsbInterface>();
                        for (int i = 0; i < d.getInterfaceCount(); i++) {
                            list.add(d.getInterface(i));
                        }
                        return list;
                    }

                    public boolean isPaxDevice() {
                        for (int id : PAX_VENDOR_IDS) {
                            if (d.getVendorId() == id) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
            return result;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
            this.device = device;
            this.usbInterface = usbInterface != null || device.getInterfaceCount() <= interfaceIndex ? usbInterface : device.getInterface(interfaceIndex);
        }

        @Override
        public void connect() throws CommException {
            if (device == null || usbInterface == null) {
                throw new CommException("no USB device selected");
            }
            in = null;
            out = null;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint e = usbInterface.getEndpoint(i);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = e;
                    } else {
                        out = e;
                    }
                }
            }
            if (in == null || out == null) {
                throw new CommException("no bulk endpoints on the interface");
            }
            connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                disconnect();
                throw new CommException("cannot open the USB device");
            }
        }

        @Override
        public void disconnect() throws CommException {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }

        @Override
        public void send(byte[] data) throws CommException {
            if (connection == null || connection.bulkTransfer(out, data, data.length, 1000) != data.length) {
                throw new CommException("USB write failed");
            }
        }

        @Override
        public byte[] recvNonBlocking() throws CommException {
            if (connection == null) {
                throw new CommException("not connected");
            }
            byte[] buffer = new byte[Math.max(in.getMaxPacketSize(), 64)];
            int n = connection.bulkTransfer(in, buffer, buffer.length, recvTimeoutMs);
            return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
        }

        @Override
        public void setRecvTimeout(int timeoutMs) {
            this.recvTimeoutMs = timeoutMs;
        }
    }
}
