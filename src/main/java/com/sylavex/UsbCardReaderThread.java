package com.sylavex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Thread handling the USB connection to the card reader.
 */
public final class UsbCardReaderThread extends Thread implements PhysicalInterface {

    /**
     * Used as a prefix for the thread log.
     */
    final private static String USB_THREAD_PREFIX = "[USB THREAD] ";

    /**
     * UsbManager of the USB connection
     */
    private UsbManager usbManager = null;

    /**
     * USB Device to connect
     */
    private UsbDevice device = null;

    /**
     * Receiver of the USB permission result.
     */
    private static BroadcastReceiver permissionReceiver;

    /**
     * Intent broadcast when the USB permission request is answered.
     */
    private static PendingIntent permissionIntent;

    /**
     * Connection to the USB device.
     */
    private UsbDeviceConnection connection;

    /**
     * IN USB Endpoint, possible to read the information.
     */
    private UsbEndpoint inEndpoint;

    /**
     * OUT USB Endpoint, possible to write the information.
     */
    private UsbEndpoint outEndpoint;

    /**
     * State of the connection.
     */
    private volatile boolean connected = false;

    /**
     * True once the connection attempt has finished.
     */
    private volatile boolean connectFinished = false;

    /**
     * Reading input buffer, raw data received by the reader.
     */
    private final byte[] usbReadBuffer = new byte[32000];
    /**
     * Cache the information received.
     */
    private final byte[] receiveBuffer = new byte[32000];
    /**
     * Position of the pointer in the {@link #receiveBuffer}
     */
    private int readPosition = 0;
    /**
     * End of the received data in the {@link #receiveBuffer}; equal to readPosition when no data is pending.
     */
    private int writePosition = 0;
    /**
     * Reentrant locks for {@link #receiveBuffer}
     */
    private final ReentrantLock bufferLock = new ReentrantLock();
    /**
     * To avoid having two connections at the same time.
     */
    private static UsbCardReaderThread currentInstance = null;

    /**
     * Only one instance is meant to be live. Building a new one interrupts the previous thread, so
     * its run loop stops at its next check and closes its connection.
     */
    public UsbCardReaderThread() {
        if (currentInstance != null) {
            currentInstance.interrupt();
        }

        currentInstance = this;
    }

    /**
     * Uses the UsbManager to obtain the permission of the device.
     *
     * @param device USB device found to get the permission.
     * @return True if has the permission, else false.
     */
    private static boolean ensurePermission(UsbDevice device) {
        // Blocks the calling thread until the permission dialog is answered. The result comes from
        // hasPermission, not from the broadcast extras.
        boolean wait;
        UsbManager usbManager = (UsbManager) SylavexLib.appContext.getSystemService(Context.USB_SERVICE);
        final boolean permission = usbManager.hasPermission(device);
        if (permission) {
            SylavexLogger.sylavexLogger.info("permission already granted for USB device: " + device);
            SylavexLib.appContext.unregisterReceiver(permissionReceiver);
            wait = true;
        } else {
            SylavexLogger.sylavexLogger.info("requesting permission for USB device: " + device);

            // The request is made while holding the receiver's monitor, and onReceive needs that
            // same monitor to call notify. So the answer cannot arrive before wait() has released
            // it, and the wake-up cannot be missed.
            synchronized (permissionReceiver) {
                usbManager.requestPermission(device, permissionIntent);

                // An interrupt ends the wait early, and the permission is then re-checked below.
                try {
                    // waiting the resolution
                    permissionReceiver.wait();
                } catch (InterruptedException e) {
                }

            }
            // destroy receiver
            SylavexLib.appContext.unregisterReceiver(permissionReceiver);

            // Re-read after the dialog, so a denied or interrupted request returns false.
            wait = usbManager.hasPermission(device);
        }

        return wait;
    }

    /**
     * Starts a thread to connect to USB.
     */
    private void startConnectionThread() {

        SylavexLogger.sylavexLogger.warning("initUSBCardReaderClient() Start thread");
        try {
            // Cleared before start so the wait in initUsbConnection does not end on an earlier
            // attempt's outcome.
            connectFinished = false;
            // A Thread can be started only once. Calling start() on a thread that has already
            // ended throws IllegalThreadStateException, which is caught and logged below.
            if (!isAlive()) {
                start();
            }
        } catch (Exception ex) {
            connectFinished = true;
            SylavexLogger.sylavexLogger.severe("initUSBCardReaderClient() " + ex);
        }
    }

    /**
     * Initiates the USB connection between the terminal and the reader.
     * @return True if it succeeds.
     */
    private boolean initUsbConnection() {
        SylavexLogger.sylavexLogger.info("Init USB connection...");
        usbManager = (UsbManager) SylavexLib.appContext.getSystemService(Context.USB_SERVICE);
        // get the reader usb device from the connected devices
        device = UsbDeviceFilter.findSupportedDevice(usbManager, SylavexLogger.sylavexLogger);

        // When no reader is found, the method returns false without posting any UI message.
        if (device != null) {
            // these devices are reported to the caller as USB_PAX
            if (UsbDeviceFilter.isVariantFour(device)
                    || UsbDeviceFilter.isVariantFive(device)) {
                // This is thrown rather than returned, so it leaves open2 and reaches its caller
                // with the message "USB_PAX".
                throw new RuntimeException("USB_PAX");
            }

            // information for the user
            UIRequest uiRequestMessage = new UIRequest(ActionType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequestMessage);

            // Registration broadcast permission receiver
            registerPermissionReceiver();

            // registerPermissionReceiver must run before this call, because ensurePermission
            // synchronizes on and unregisters the static receiver it creates.
            if (!ensurePermission(device)) {
                uiRequestMessage = new UIRequest(ActionType.MESSAGE, "Connexion USB non autorisée", MessageCode.POSMATE_CONNECTION);
                SylavexLib.uiCallback.postUIRequest(uiRequestMessage);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }
            // information for the user
            uiRequestMessage = new UIRequest(ActionType.MESSAGE, "Connexion au lecteur via USB...", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequestMessage);

            // start connection thread
            startConnectionThread();

            // wait initialized connection
            while (!connected
                    && !connectFinished) {
                // Polls every 500 ms until run() reports success (connected) or a finished attempt
                // (connectFinished). There is no separate timeout here.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // well connected
            if (connected) {
                return true;
            }

            // failed
            uiRequestMessage = new UIRequest(ActionType.MESSAGE, "Echec de la connexion USB", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequestMessage);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;

    }

    /**
     * Registers the USB permission receiver and creates the permission intent.
     */
    private void registerPermissionReceiver() {
        // Each call replaces the static receiver with a new one, and ensurePermission waits on
        // whichever instance is current.
        permissionReceiver = new UsbPermissionReceiver(this);
        // This action string must equal the one in the PendingIntent below and the one checked in
        // UsbPermissionReceiver.onReceive, or the wait in ensurePermission is never woken.
        final IntentFilter filter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
        SylavexLib.appContext.registerReceiver(permissionReceiver, filter);
        // UsbManager answers the permission request through this broadcast, adding EXTRA_DEVICE
        // and EXTRA_PERMISSION_GRANTED.
        permissionIntent = PendingIntent.getBroadcast(SylavexLib.appContext, 0,
                new Intent("com.sylavex.mpos.USB_PERMISSION"), 0);
    }

    /**
     * Calls the {@link UsbCardReaderThread#open2(String)} to opens a channel for data exchanges.
     *
     * @return 1 if it succeeds, -1 otherwise.
     */
    private int openDefault() {
        // open2 does not read its host argument, so null is accepted.
        return open2(null);
    }

    /**
     * Closes the UsbDeviceConnection.
     */
    private synchronized void closeConnections() {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info(USB_THREAD_PREFIX + "Closing Connections...");
        }

        // Resetting both indices empties the receive buffer, and any bytes not yet read are lost.
        try {
            bufferLock.lock();
            readPosition = 0;
            writePosition = 0;
        } finally {
            bufferLock.unlock();
        }

        if (connection != null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                SylavexLogger.sylavexLogger.info(USB_THREAD_PREFIX + "Closing socket...");
            }
            connection.close();
            connection = null;
        }
    }

    /**
     * Setting currentInstance to null to be sure of a good connection
     * And close the connection.
     *
     * @return Always 1.
     */
    @Override
    public final int close2() {
        // Only the current instance clears the static slot, so closing an instance that was
        // replaced does not drop its successor.
        if (this == currentInstance) {
            currentInstance = null;
        } else {
            // should not happen: another instance replaced this one
            SylavexLogger.sylavexLogger.severe("close() not the good one");
        }

        closeConnections();
        try {
            // The interrupt stops run(), which calls closeConnections again. The null check there
            // makes the second call harmless.
            interrupt();
        } catch (Exception ex1) {
            SylavexLogger.sylavexLogger.severe("close() " + ex1);
        }

        return 1;
    }

    /**
     * Closes the connection and calls the method {@link UsbCardReaderThread#initUsbConnection()}.
     *
     * @return 1 if it succeeds, -1 in case of failure.
     */
    @Override
    public final int open2(String host) {
        // close all connections
        closeConnections();

        // connect to USB device
        return initUsbConnection() ? 1 : -1;
    }


    /**
     * Sends data to the connection through a bulkTransfer.
     *
     * @param data    Data to send.
     * @param dataLen Data length.
     * @return Length if all data has been sent, otherwise the last bulkTransfer status.
     */
    @Override
    public final int send2(byte[] data, int dataLen) {
        // Sends in passes until all dataLen bytes are out. A pass that returns 0 or a negative
        // status stops the loop, and that status is returned. With dataLen 0 the first check
        // returns 0.
        UsbDeviceConnection usbConnection = connection;
        if (usbConnection == null) {
            return -1;
        }
        int sent = 0;
        int result =0;
        // Each pass sends from offset sent. For example, 2000 bytes left gives a timeout of 500 +
        // 2000 / 10 = 700 ms.
        do {
            // timeout grows with the remaining length
            result = usbConnection.bulkTransfer(outEndpoint, data, sent, dataLen - sent, 500 + (dataLen - sent) / 10);
            if (result > 0) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                    SylavexLogger.sylavexLogger.fine(ByteUtils.dumpBuffer(1, data, 0, result));
                } else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                    SylavexLogger.sylavexLogger.info("send() bytes sent :" + result);
                }
                sent += result;
            }

            if (sent == dataLen) {
                return dataLen;
            }
        } while (result > 0);

        return result;
    }

    /**
     * Receives information through the {@link UsbCardReaderThread#receiveBuffer}.
     *
     * @param data    Array where it saves the information read.
     * @param pos     Position to start writing information.
     * @param len     Amount of bytes to read.
     * @param timeout Timeout for reading operation.
     * @return The number of bytes read.
     */
    @Override
    public final int receive(byte[] data, int pos, int len, int timeout) {
        // Returns as soon as any bytes are buffered, possibly fewer than len, and returns 0 if
        // none arrive before the timeout. data must have room for len bytes from pos.
        int dataLen = 0;

        // data received...
        long lastTicket = System.currentTimeMillis();

        do {
            try {
                bufferLock.lock();
                // test the remaining data available
                if (writePosition - readPosition > 0) {
                    // can read as much data who asked?
                    if (len < (writePosition - readPosition)) {
                        dataLen = len;
                    } else {
                        dataLen = (writePosition - readPosition);
                    }

                    System.arraycopy(this.receiveBuffer, readPosition, data, pos, dataLen);

                    // Example: readPosition 4, writePosition 10 and len 3 copy 3 bytes and leave
                    // readPosition at 7.
                    readPosition += dataLen;
                    // Rewinding both indices once drained lets run() append from offset 0 again,
                    // because writes never wrap around the buffer.
                    if (readPosition == writePosition) {
                        readPosition = 0;
                        writePosition = 0;
                    }
                    return dataLen;
                }
            } finally {
                bufferLock.unlock();
            }

            // The lock is already released here, so run() can append while this thread sleeps. The
            // 1 ms sleep happens only for a positive timeout.
            if (timeout > 0) {
                ByteUtils.sleep(1);
            }
        } while (!ByteUtils.isElapsed(lastTicket, timeout));

        return dataLen;
    }

    /**
     * Checks if the buffer {@link UsbCardReaderThread#receiveBuffer} has some information to read.
     *
     * @param timeout Timeout for wait a response.
     * @return True if it has information in the buffer.
     */
    @Override
    public final boolean isDataAvailable(int timeout) {
        // Looks at the buffer under the lock until data is present or the timeout has elapsed.
        boolean dataAvailable = false;
        long lastTicket = System.currentTimeMillis();
        try {
            do {
                try {
                    bufferLock.lock();
                    // data is available when unread bytes remain
                    dataAvailable = writePosition - readPosition > 0;
                } finally {
                    bufferLock.unlock();
                }
                if (!dataAvailable && timeout > 0) {
                    ByteUtils.sleep(1);
                }
            } while (!dataAvailable && !ByteUtils.isElapsed(lastTicket, timeout));
        } catch (Exception ex) {
            SylavexLogger.sylavexLogger.severe("wait() available error..." + ex);
        }

        return dataAvailable;
    }

    /**
     * Discards the buffered received data.
     *
     * @return Always 0.
     */
    @Override
    public final int discard() {
        if (writePosition - readPosition > 0) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                SylavexLogger.sylavexLogger.warning(USB_THREAD_PREFIX + "trash() " + (writePosition - readPosition));
            }
        }
        try {
            bufferLock.lock();
            writePosition = 0;
            readPosition = 0;
        } finally {
            bufferLock.unlock();
        }

        return 0;
    }


    /**
     * Reading USB flow and writing memory in
     * FIFO buffer {@link UsbCardReaderThread#receiveBuffer}
     */
    @Override
    public final void run() {
        if ((SylavexLogger.sylavexLogger != null)
                && SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info("[USBClient] >> " + USB_THREAD_PREFIX + "**************** RUN START ***********************");
        }

        // Both flags start false, so initUsbConnection keeps waiting until this attempt finishes.
        connectFinished = false;
        connected = false;
        try {
            // connect, then read until interrupted
            while (!isInterrupted()) {
                // The device is opened on this thread. Once a connection exists, the outer loop
                // only reads.
                if (connection == null) {
                    connected = false;
                    connectFinished = false;

                    // start the connection
                    connection = usbManager.openDevice(device);

                    if (connection != null) {
                        inEndpoint = null;
                        outEndpoint = null;

                        // The interface comes from the device type, and some devices are also
                        // matched by vendor and product ID. Interface 1 uses endpoint 0 for out
                        // and 1 for in, and interface 3 the reverse. For interfaces 2 and 0 the
                        // direction of endpoint 0 decides. Each branch also requires the interface
                        // index to exist.
                        UsbInterface intf = null;

                        // the interface and endpoints are chosen from the device type
                        if ((UsbDeviceFilter.isVariantOne(device)
                                || (  (device.getVendorId() == 1504 || device.getVendorId() == 10355) &&
                                (device.getProductId() == 4608 || device.getProductId() == 12337)))
                                && device.getInterfaceCount() > 1) {
                            intf = device.getInterface(1);

                            if (intf.getEndpointCount() > 1) {
                                outEndpoint = intf.getEndpoint(0);
                                inEndpoint = intf.getEndpoint(1);
                            }
                        } else if (UsbDeviceFilter.isVariantTwo(device)
                                && device.getInterfaceCount() > 3) {
                            intf = device.getInterface(3);

                            if (intf.getEndpointCount() > 1) {
                                inEndpoint = intf.getEndpoint(0);
                                outEndpoint = intf.getEndpoint(1);
                            }
                        } else if (UsbDeviceFilter.isVariantFour(device)
                                && device.getInterfaceCount() > 2) {
                            intf = device.getInterface(2);

                            if (intf.getEndpointCount() > 1) {
                                UsbEndpoint endpoint = intf.getEndpoint(0);

                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    inEndpoint = endpoint;
                                    outEndpoint = intf.getEndpoint(1);
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = endpoint;
                                    inEndpoint = intf.getEndpoint(1);
                                }
                            }
                        } else if (UsbDeviceFilter.isVariantFive(device)
                                && device.getInterfaceCount() > 0) {
                            intf = device.getInterface(0);

                            if (intf.getEndpointCount() > 1) {
                                final UsbEndpoint endpoint = intf.getEndpoint(0);
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    inEndpoint = endpoint;
                                    outEndpoint = intf.getEndpoint(1);
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = endpoint;
                                    inEndpoint = intf.getEndpoint(1);
                                }
                            }
                        }

                        // connected is set only when both endpoints exist and the claim succeeds.
                        // The && order keeps claimInterface from being called with a null intf.
                        // Passing true detaches any kernel driver bound to the interface.
                        if ((outEndpoint != null)
                                && (inEndpoint != null)
                                && connection.claimInterface(intf, true)) {
                            connected = true;
                        }
                    }
                    // Set after connected has its final value, so initUsbConnection can leave its
                    // wait and then check connected.
                    connectFinished = true;

                    // A failed open ends the thread. A further attempt needs a new instance,
                    // because a finished thread cannot be started again.
                    if (!connected) {
                        // stop thread
                        interrupt();
                    }
                }

                // read until disconnected
                while (!isInterrupted()
                        && connected) {

                    // Each read asks for at most 32000 - writePosition bytes, so the copy below
                    // cannot run past the end of receiveBuffer. For example, writePosition 31000
                    // limits the read to 1000 bytes. The 500 ms timeout lets the loop re-check for
                    // interrupts.
                    int dataRead = 0;

                    // bulk read
                    dataRead = connection.bulkTransfer(inEndpoint, usbReadBuffer, 0, 32000 - writePosition, 500);

                    if (dataRead > 0) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                            SylavexLogger.sylavexLogger.fine(ByteUtils.dumpBuffer(0, usbReadBuffer, 0, dataRead));
                        } else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("recv() bytes received :" + dataRead);
                        }

                        try {
                            bufferLock.lock();

                            // Appended at writePosition under bufferLock, so receive() never sees
                            // a half-updated index.
                            System.arraycopy(usbReadBuffer,0, this.receiveBuffer, writePosition, dataRead);

                            writePosition += dataRead;

                        } finally {
                            bufferLock.unlock();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            connectFinished = true;
            // Any exception ends both loops, and the connection is still closed below.
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe( USB_THREAD_PREFIX + ">> Exception: " + ex);
                ex.printStackTrace();
            }
        }

        // ******************* RUN END ***********************
        closeConnections();

        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info(USB_THREAD_PREFIX + "**************** RUN END ***********************");
        }
    }
}
