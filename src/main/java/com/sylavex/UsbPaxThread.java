/*
 * Drives a USB link to a PAX reader. open2 finds the first PAX device through PaxGLComm, asks
 * Android for USB permission, then starts this thread and polls until run reports connected or
 * failed. run connects the host and loops reading bytes into a shared buffer, which receive,
 * isDataAvailable and discard drain from another thread under bufferLock; send2 writes straight
 * through the current host. close2 and disconnect reset the buffer and host and interrupt the
 * reader loop, and a static field tracks the latest instance, with a new constructor call
 * interrupting the previous one.
 */
package com.sylavex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public final class UsbPaxThread extends Thread implements PhysicalInterface {

    private static final String LOG_PREFIX = "[USB PAX THREAD] ";

    /**
     * Static, so the permission intent and receiver are shared by every instance;
     * registerPermissionReceiver replaces both before each permission request.
     */
    private static PendingIntent permissionIntent;
    private static BroadcastReceiver receiver;
    private static UsbPaxThread instance = null;

    private ICommUsbHost host = null;
    private ICommUsbHost.IUsbDeviceInfo deviceInfo = null;

    /**
     * Volatile because run writes these on the reader thread while connectUsb polls them on the
     * caller's thread; connectDone means the connect attempt ended, either way.
     */
    private volatile boolean connected = false;
    private volatile boolean connectDone = false;

    /**
     * Pending input lies in receiveBuffer[readOffset, writeOffset); run appends at writeOffset and
     * receive takes from readOffset, and all three are only touched while bufferLock is held.
     */
    private final byte[] receiveBuffer = new byte[32000];
    private int readOffset = 0;
    private int writeOffset = 0;
    private final ReentrantLock bufferLock = new ReentrantLock();



    // Constructor
    //-----------------------------------------------------------------------------------------------------------------------------------

    public UsbPaxThread(){
        super();
        // Interrupting the previous instance makes its run loops exit, so only the newest thread
        // keeps reading.
        if(UsbPaxThread.instance != null)
            UsbPaxThread.instance.interrupt();
        UsbPaxThread.instance = this;
    }



    // Privates
    //-----------------------------------------------------------------------------------------------------------------------------------

    private static boolean requestUsbPermission(UsbDevice usbDevice) {
        boolean permissionGranted;

        // Asks UsbManager for access to the device and returns the final permission state. When
        // permission is already held it returns at once; otherwise it blocks until
        // UsbPaxPermissionReceiver handles the system's reply. Both paths unregister the receiver
        // registered just before this call.
        UsbManager usbManager = (UsbManager) SylavexLib.appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(usbDevice)) {
            permissionGranted = true;
            SylavexLib.appContext.unregisterReceiver(receiver);
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "permission already granted for USB device: " + usbDevice);
        } else {
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "requesting permission for USB device: " + usbDevice);
            // wait() needs the receiver's monitor; the receiver's onReceive takes the same monitor
            // and calls notify(), which ends this wait. An interrupt also ends it, and the code
            // falls through to the permission check.
            synchronized (receiver) {
                usbManager.requestPermission(usbDevice, UsbPaxThread.permissionIntent);
                try { receiver.wait(); } catch (InterruptedException e) { /* Nothing */ }
            }
            SylavexLib.appContext.unregisterReceiver(receiver);
            // The result comes from UsbManager again, not from the broadcast extra, so an
            // interrupted wait also reports the real state.
            permissionGranted = usbManager.hasPermission(usbDevice);
        }
        return permissionGranted;
    }

    /**
     * Resets connectDone so connectUsb's poll waits for the new attempt, and starts the thread
     * only if it is not alive, since Thread.start may run once per Thread object. Any exception,
     * such as IllegalThreadStateException when the thread has already ended, sets connectDone so
     * the poll stops.
     */
    private void startReaderThread()
    {
        SylavexLogger.sylavexLogger.warning(LOG_PREFIX + "initUSBCardReaderClient() Start thread");
        try
        {
            connectDone = false;
            if (!isAlive())
            {
                this.start();
            }
        }
        catch (Exception e)
        {
            SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "initUSBCardReaderClient() " + e);
            connectDone = true;
        }
    }


    /**
     * Creates a new USB host, picks the first device whose isPaxDevice is true, posts progress
     * messages to the UI callback, gets permission, starts run and polls until run signals an
     * outcome. Returns true only when run set connected; any exception is logged and yields false.
     */
    private boolean connectUsb(){

        boolean connectSuccess = false;
        ICommUsbHost.IUsbDeviceInfo oDeviceInfo = null;


        //----------------------------------------------------------------------------------------
        // Bloc de recherche du périphérique USB pax
        //----------------------------------------------------------------------------------------
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Init USB connection...");
        try {
            host = PaxGLComm.getInstance(SylavexLib.appContext).createUsbHost();
            ArrayList<ICommUsbHost.IUsbDeviceInfo> devList = host.getPeerDevice();
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                SylavexLogger.sylavexLogger.info(LOG_PREFIX + "getUSBDevice() + dev count = " + devList.size());

            if (devList.size() != 0) {
                for (ICommUsbHost.IUsbDeviceInfo value : devList) {
                    oDeviceInfo = value;
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "dName: " + value.getDevice().getDeviceName());
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "vid: " + value.getDevice().getVendorId());
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "pid: " + value.getDevice().getProductId());
                        SylavexLogger.sylavexLogger.info("interface num = " + value.getDeviceInterfaces().size());

                        for (UsbInterface usbInterface : value.getDeviceInterfaces()) {
                            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
                            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
                            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
                        }
                    }
                    // The first PAX device ends the search; a non-PAX entry is cleared, so
                    // oDeviceInfo stays null when no PAX device is listed.
                    if (oDeviceInfo.isPaxDevice())
                        break;
                    oDeviceInfo = null;
                }
            }
            //----------------------------------------------------------------------------------------

            deviceInfo = oDeviceInfo;

            if (deviceInfo != null){

                UIRequest request = new UIRequest(ActionType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCode.POSMATE_CONNECTION);
                SylavexLib.uiCallback.postUIRequest(request);

                // Registers a fresh receiver right before the request; requestUsbPermission
                // unregisters it on both of its paths.
                registerPermissionReceiver();
                if(!requestUsbPermission(deviceInfo.getDevice())){
                    request = new UIRequest(ActionType.MESSAGE, "Connexion USB non autorisée", MessageCode.POSMATE_CONNECTION);
                    SylavexLib.uiCallback.postUIRequest(request);
                    try {
                        // Holds the calling thread for 1 s after posting the refusal message,
                        // before returning false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else{

                    request = new UIRequest(ActionType.MESSAGE, "Connexion au lecteur via USB...", MessageCode.POSMATE_CONNECTION);
                    SylavexLib.uiCallback.postUIRequest(request);

                    //------------------------------------------------------------------------------------------
                    // Démarrage du lecteur de transaction
                    //------------------------------------------------------------------------------------------
                    startReaderThread();
                    //------------------------------------------------------------------------------------------

                    // On poll tant que le thread de lecture n'a pas terminé sa tentative de connexion,
                    // soit connecté soit erreur.
                    while (!connected && !connectDone){
                        try {
                            // Polls every 100 ms with no overall limit; the loop ends only once
                            // run sets connected or connectDone.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (connected)
                        connectSuccess = true;
                    else{
                        request = new UIRequest(ActionType.MESSAGE, "Echec de la connexion USB", MessageCode.POSMATE_CONNECTION);
                        SylavexLib.uiCallback.postUIRequest(request);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            SylavexLogger.sylavexLogger.severe(LOG_PREFIX + ">> Exception: " + e);
        }

        return connectSuccess;
    }

    /**
     * Builds a new receiver and a broadcast PendingIntent with the same action as the filter, so
     * the system's permission reply reaches UsbPaxPermissionReceiver.onReceive.
     */
    private void registerPermissionReceiver() {
        receiver = new UsbPaxPermissionReceiver(this);
        IntentFilter filter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
        SylavexLib.appContext.registerReceiver(receiver, filter);
        UsbPaxThread.permissionIntent = PendingIntent.getBroadcast(SylavexLib.appContext, 0, new Intent("com.sylavex.mpos.USB_PERMISSION"), 0);
    }

    /**
     * Empties the buffer under bufferLock, closes the host if there is one and clears host,
     * deviceInfo and connected. open2, close2 and the end of run all call it, and after it send2
     * returns -1 because host is null.
     */
    private synchronized void disconnect(){

        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing Connections...");

        try {
            bufferLock.lock();
            readOffset = 0;
            writeOffset = 0;
        }
        finally {
            bufferLock.unlock();
        }

        if(host != null){
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing socket...");
            try {
                host.disconnect();
            } catch (CommException e) { e.printStackTrace(); }
        }

        host = null;
        deviceInfo = null;
        connected = false;
    }

    /**
     * Searches the current host's peer list for the first PAX device, logging each entry at INFO,
     * and returns null if none is found; host must already be set.
     */
    private ICommUsbHost.IUsbDeviceInfo findPaxDevice(){

        ICommUsbHost.IUsbDeviceInfo oDeviceInfo = null;
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devList = host.getPeerDevice();
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "getUSBDevice() + dev count = " + devList.size());

        if (devList.size() != 0) {
            for (ICommUsbHost.IUsbDeviceInfo value : devList) {
                oDeviceInfo = value;
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                    SylavexLogger.sylavexLogger.info(LOG_PREFIX + "dName: " + value.getDevice().getDeviceName());
                    SylavexLogger.sylavexLogger.info(LOG_PREFIX + "vid: " + value.getDevice().getVendorId());
                    SylavexLogger.sylavexLogger.info(LOG_PREFIX + "pid: " + value.getDevice().getProductId());
                    SylavexLogger.sylavexLogger.info("interface num = " + value.getDeviceInterfaces().size());

                    for (UsbInterface usbInterface : value.getDeviceInterfaces()) {
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
                    }
                }
                if (oDeviceInfo.isPaxDevice())
                    return oDeviceInfo;
            }
        }
        return null;
    }



    // Publics
    //-----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final int close2(){
        // status is never changed, so close2 returns 1.
        int status = 1;

        // The static field is cleared only when it still points at this thread, so closing an
        // older thread does not drop a newer one.
        if (this == UsbPaxThread.instance){ UsbPaxThread.instance = null; }
        else{ SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "close() not the good one"); }

        disconnect();

        // The interrupt makes both loops in run exit, after which run calls disconnect again.
        try { interrupt(); }
        catch (Exception e){ SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "close() " + e); }

        return status;
    }

    @Override
    public final int open2(String zIdentifier){
        // Returns 1 when connectUsb reports a connection and -1 otherwise; the earlier disconnect
        // clears leftover buffer and host state first.
        int status = -1;
        disconnect();
        if(connectUsb())
            status = 1;
        return status;
    }

    @Override
    public final int send2(byte[] pbSource, int iSourceLen){
        try {
            // Reads host once into a local, so a disconnect on another thread that sets the field
            // to null cannot strike between the check and the send.
            ICommUsbHost usbHost = host;
            if (usbHost == null)
                return -1;
            // Copies only when iSourceLen is shorter than the array; returns the byte count sent,
            // or -1 with no host or on CommException.
            byte[] pbData = iSourceLen != pbSource.length ? Arrays.copyOfRange(pbSource, 0, iSourceLen) : pbSource ;
            usbHost.send(pbData);

            if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE))
                SylavexLogger.sylavexLogger.fine(LOG_PREFIX + ByteUtils.dumpBuffer(1, pbSource, 0, iSourceLen));
            else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                SylavexLogger.sylavexLogger.info(LOG_PREFIX + "send() bytes sent :" + iSourceLen);

        } catch (CommException e) {
            e.printStackTrace();
            iSourceLen = -1;
        }
        return iSourceLen;
    }

    @Override
    public final int receive(byte[] pbBuffer, int iOffset, int iLen, int iTimeout){
        // Polls the buffer, sleeping 1 ms per pass when iTimeout is positive, until data is
        // present or ByteUtils.isElapsed reports the timeout. It copies at most iLen bytes and
        // returns 0 if none arrived. Example: writeOffset 10, readOffset 4, iLen 3 gives 3 bytes
        // and readOffset 7.
        int bytesRead = 0;
        long startTime = System.currentTimeMillis();
        do{
            try {
                bufferLock.lock();
                if(writeOffset - readOffset > 0){
                    bytesRead = iLen < (writeOffset - readOffset)?iLen:(writeOffset - readOffset);
                    System.arraycopy(receiveBuffer, readOffset, pbBuffer, iOffset, bytesRead);
                    readOffset += bytesRead;
                    // Once every byte is consumed both offsets go back to 0, so later data is
                    // written from the start of the buffer.
                    if(readOffset == writeOffset){
                        //We reset the offsets
                        readOffset = 0;
                        writeOffset = 0;
                    }
                    // break leaves the do-while at once; the finally block still releases
                    // bufferLock.
                    break;
                }
            }
            finally {
                bufferLock.unlock();
            }

            if (iTimeout > 0)
                ByteUtils.sleep(1);

        } while (!ByteUtils.isElapsed(startTime, iTimeout));

        return bytesRead;
    }

    @Override
    public final boolean isDataAvailable(int milliTimeOut)
    {
        // Same polling as receive but consumes nothing; an exception is logged and the flag found
        // so far is returned.
        boolean datasAvailable = false;
        long startTime = System.currentTimeMillis();
        try {

            do {
                try {
                    bufferLock.lock();
                    if(writeOffset - readOffset > 0){
                        datasAvailable = true;
                    }
                }
                finally {
                    bufferLock.unlock();
                }
                if (!datasAvailable && milliTimeOut > 0)
                    ByteUtils.sleep(1);
            } while (!datasAvailable && !ByteUtils.isElapsed(startTime, milliTimeOut));

        }
        catch (Exception e)
        {
            SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "wait() available error..." + e);
        }
        return datasAvailable;
    }

    @Override
    public final int discard()
    {
        try {
            // Drops all pending bytes by resetting both offsets, logging how many were discarded;
            // the return value is always 0.
            bufferLock.lock();
            if(writeOffset - readOffset > 0 && SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
                SylavexLogger.sylavexLogger.warning(LOG_PREFIX + "trash() " + (writeOffset - readOffset));
            writeOffset = 0;
            readOffset = 0;
        }
        finally {
            bufferLock.unlock();
        }

        return 0;
    }



    // Threads
    //-----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void run() {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "**************** RUN START ***********************");

        // Cleared at start so connectUsb's poll waits for this run's outcome.
        connectDone = false;
        connected = false;


        // With no device chosen, signal that the attempt ended and exit; connectUsb then reports
        // failure.
        if(deviceInfo == null)
        {
            connectDone = true;
            return;
        }

        //----------------------------------------------------------------------------------------
        // Loop sur connexion du lecteur de transaction
        //----------------------------------------------------------------------------------------
        try {
            // Each pass of the outer loop is one connect attempt followed by reading until
            // interrupted or disconnected.
            while (!isInterrupted()) {

                //------------------------------------------------------------------------------------------
                // Connexion au lecteur de transaction
                //------------------------------------------------------------------------------------------
                connected = false;
                connectDone = false;
                // The host is bound to the chosen device again before every connect attempt.
                host.setUsbDevice(deviceInfo.getDevice(), null, 0);
                try {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Trying to connect");
                    host.connect();
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Connect OK");
                    connected = true;
                } catch (CommException te) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
                        SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "Connection :" + te);
                    te.printStackTrace();
                }
                // Set after connected, so on success the poller leaves with connected already
                // true.
                connectDone = true;

                // A failed connect interrupts this thread, so the read loop is skipped, the outer
                // loop ends and disconnect runs.
                if(!connected) this.interrupt();
                //------------------------------------------------------------------------------------------

                host.setRecvTimeout(500);

                //------------------------------------------------------------------------------------------
                // Loop sur réception des données
                //   si aucune donnée reçue, on attend
                //   si exception s'arrête
                //------------------------------------------------------------------------------------------
                while (!(isInterrupted()) && connected){
                    byte[] data;
                    try {
                        // A CommException thrown here is passed on to the outer catch, which ends
                        // the thread and leads to disconnect.
                        data = host.recvNonBlocking();
                    }
                    catch (CommException e){
                        throw e;
                    }

                    // A null or empty read is followed by a 10 ms sleep before the next poll.
                    if(data != null && data.length > 0){

                        if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE))
                            SylavexLogger.sylavexLogger.fine(ByteUtils.dumpBuffer(0, data, 0, data.length));
                        else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                            SylavexLogger.sylavexLogger.info("recv() bytes received :" + data.length);

                        try {
                            bufferLock.lock();
                            // When new data would not fit after writeOffset and some bytes were
                            // already read, the unread part is moved to index 0. Example: length
                            // 32000, readOffset 30000, writeOffset 31990, 100 new bytes: 1990
                            // bytes move, writeOffset becomes 1990, then 2090 after the copy.
                            if (data.length > receiveBuffer.length - writeOffset && readOffset > 0) {
                                System.arraycopy(receiveBuffer, readOffset, receiveBuffer, 0, writeOffset - readOffset);
                                writeOffset -= readOffset;
                                readOffset = 0;
                            }
                            // If the data still does not fit, only what fits is stored and the
                            // number of dropped bytes is logged.
                            int copyLen = Math.min(data.length, receiveBuffer.length - writeOffset);
                            if (copyLen < data.length)
                                SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "recv() receive buffer full, bytes dropped :" + (data.length - copyLen));
                            System.arraycopy(data, 0, receiveBuffer, writeOffset, copyLen);
                            writeOffset += copyLen;
                        }
                        finally {
                            bufferLock.unlock();
                        }

                    }
                    else{
                        ByteUtils.sleep(10);
                    }
                }
                //-----------------------------------------------------------------------------------------
            }
        }
        catch (Exception e){
            // Setting connectDone lets a connectUsb still polling stop waiting when the failure
            // happens during the connect attempt.
            connectDone = true;
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe(LOG_PREFIX + ">> Exception: " + e);
                e.printStackTrace();
            }
        }
        // Reached after interrupt or exception alike, so the buffer is cleared and the host closed
        // whenever run ends.
        this.disconnect();
        //-------------------------------------------------------------------------------------

        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL))
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "**************** RUN END ***********************");
    }
}
