/*
 * Finds payment terminals reachable over USB, over Bluetooth and from stored IP entries, and keeps
 * the IP entries in shared preferences. getConnectedTerminalList probes USB first, which can block
 * on a permission request and a reader handshake, then lists bonded Bluetooth devices, then reads
 * IP entries, appending terminals in that order. The detected USB device, the permission receiver
 * and its pending intent live in static fields shared by connectUsbTerminal and
 * requestUsbPermission, so the receiver must be registered before permission is requested. IP
 * addresses and labels are stored as two parallel semicolon-joined strings under separate keys and
 * are matched by position.
 */
package com.sylavex.common.client.helper;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sylavex.AbstractMessageThread;
import com.sylavex.BluetoothDiscovery;
import com.sylavex.Frame;
import com.sylavex.FrameFactory;
import com.sylavex.FrameParser;
import com.sylavex.UsbCardClient;
import com.sylavex.UsbDeviceFilter;
import com.sylavex.UsbPermissionListener;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sylavex Client Helper
 * 
 */
public class NepClientHelper
{
    // Permission intent
    private static PendingIntent permissionIntent;

    // USB device detected
    private static UsbDevice usbDevice;

    // USB Permission receiver
    private static BroadcastReceiver usbPermissionReceiver;

    /**
     * Preference key for the semicolon-joined IP addresses; its entries pair by position with
     * those stored under ipLabelsKey.
     */
    private static String ipValuesKey = "ipValues";

    private static String ipLabelsKey = "ipLabels";

    /**
     * Name of the shared preferences file, opened with mode 0 (private), that holds both IP
     * strings.
     */
    private static String ipPrefsName = "ipPrefs";

    /**
     * Shared logger; most calls in this class check it for null before using it.
     */
    private static final Logger logger = SylavexLogger.sylavexLogger;

    /**
     * Returns a USB terminal, or null when no supported device is found, when permission is
     * refused, when the reader thread stops without connecting, or on any exception. Three device
     * variants are returned at once as ALLPOS without permission or handshake, so their terminal
     * has no serial number; other devices need permission, a reader thread and an information
     * exchange in readUsbTerminal.
     */
    private static ConnectedTerminal connectUsbTerminal(Context pContext)
    {
        if (logger != null && logger.isLoggable(Level.INFO))
        {
            logger.info("Init USB connection...");
        }

        ConnectedTerminal connectedTerminal = null;
        try
        {
            // Détection d'un PPS
            UsbManager usbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
            // The device is kept in the static field usbDevice; a null result leads straight to
            // returning null.
            usbDevice = UsbDeviceFilter.findSupportedDevice(usbManager, logger);
            if (usbDevice != null)
            {
                // These variants skip the permission request and the reader handshake.
                if (UsbDeviceFilter.isVariantThree(usbDevice) || UsbDeviceFilter.isVariantFour(usbDevice) || UsbDeviceFilter.isVariantFive(usbDevice))
                {
                    connectedTerminal = new ConnectedTerminal(Connectivity.USB, ClientType.ALLPOS, null);
                } else
                {
                    // Connexion au LCTR
                    usbPermissionReceiver = new UsbPermissionListener();
                    // The action string must equal the one in the PendingIntent below, or the
                    // permission result would never reach this receiver.
                    IntentFilter permissionIntentFilter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
                    pContext.registerReceiver(usbPermissionReceiver, permissionIntentFilter);
                    // The broadcast built here carries the permission result to
                    // usbPermissionReceiver, whose monitor requestUsbPermission waits on.
                    permissionIntent = PendingIntent.getBroadcast(pContext, 0, new Intent(
                            "com.sylavex.mpos.USB_PERMISSION"), 0);

                    // Initialize usb device access, then connect to the reader
                    if (requestUsbPermission(pContext, usbDevice))
                    {
                        // The reader thread is started here and sets the connected or stopped flag
                        // polled below.
                        UsbCardClient m = new UsbCardClient("Lecteur-1" + "0000052", usbDevice, usbManager, logger, true);
                        m.start();

                        // Polls every 500 ms. The loop ends when the reader thread sets one
                        // of the two flags or when the calling thread is interrupted.
                        while (!m.connected && !m.stopped)
                        {
                            try
                            {
                                Thread.sleep(500L);
                            } catch (InterruptedException pException)
                            {
                                // Erreur non bloquante
                                pException.printStackTrace();
                                // Restores the interrupt status for callers and leaves the loop
                                // early; the check below then still reads m.connected as it
                                // stands.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        if (m.connected)
                        {
                            // The handshake runs only once the reader thread reports connected.
                            connectedTerminal = readUsbTerminal(m);
                        } else
                        {
                            // Failure path: the method still returns null, after a one-second
                            // pause.
                            try
                            {
                                Thread.sleep(1000L);
                            } catch (InterruptedException pException)
                            {
                                // Erreur non bloquante
                                pException.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                        }
                    } else
                    {
                        try
                        {
                            Thread.sleep(1000L);
                        } catch (InterruptedException pException)
                        {
                            pException.printStackTrace();
                        }
                    }
                }
            } else
            {
                connectedTerminal = null;
            }
        } catch (Exception pException)
        {
            // Any exception, including one from registerReceiver or the permission step, is
            // printed and the method returns null.
            pException.printStackTrace();
        }
        return connectedTerminal;
    }

    /**
     * Sends the frame built by FrameFactory.create(1), expects acknowledge byte 6, then waits up
     * to 10 s for a reply whose command code is "15" and builds an MPOS terminal from its serial
     * number. Every other outcome, including a missing reply, another command code or any
     * exception, returns null.
     */
    private static ConnectedTerminal readUsbTerminal(final AbstractMessageThread pUsbConnection)
    {
        ConnectedTerminal connectedTerminal = null;

        try
        {
            // Récupération des informations matérielles du TPE
            Byte receivedAck = pUsbConnection.sendMessage(FrameFactory.create(1));
            // receivedAck is a Byte, so the null check must come first; otherwise unboxing for the
            // comparison with 6 would throw.
            if (receivedAck == null || receivedAck != 6)
            {
                // Le PPS n'a pas envoyé le acknowledge
                if (logger != null && logger.isLoggable(Level.SEVERE))
                {
                    logger.severe("No acknowledge received from the card reader");
                }

                connectedTerminal = null;
            } else
            {
                // Un acknowledge a été reçu. Tentative de lecture de la réponse du TPE
                Frame tramePPS = pUsbConnection.receiveMessage(10000L);
                // A null frame, meaning no reply within 10000 ms, leaves the result null.
                if (tramePPS != null)
                {
                    // Lecture de la réponse. Tentative de récupération du numéro de série du PPS
                    String cmdCode = FrameParser.getCommandCode(tramePPS);
                    // The command code is compared as text; a reply coded "15" proceeds, while
                    // "16" only logs an unexpected message.
                    if (cmdCode.equalsIgnoreCase(Integer.toString(15)))
                    {
                        try
                        {
                            String serialNumber = FrameParser.getSerialNumber(tramePPS);
                            // isLoggable(Level.ALL) is true only when the logger level is ALL, so
                            // the serial number is logged only at the most verbose setting.
                            if (logger != null && logger.isLoggable(Level.ALL))
                            {
                                logger.info("Serial Number : " + serialNumber);
                            }
                            connectedTerminal = new ConnectedTerminal(Connectivity.USB, ClientType.MPOS, serialNumber);
                        } catch (Exception pException)
                        {
                            if (logger != null && logger.isLoggable(Level.SEVERE))
                            {
                                logger.severe("Unable to extract an information from GetInformation");
                            }

                            connectedTerminal = null;
                        }
                    } else
                    {
                        if (logger != null && logger.isLoggable(Level.SEVERE))
                        {
                            logger.severe("Unexpected message received from the card reader");
                        }
                    }
                }
            }
        } catch (Exception pException)
        {
            pException.printStackTrace();
        }
        return connectedTerminal;
    }

    /**
     * Returns the string stored under key in the ipPrefs file, or null when nothing is stored.
     */
    private static String readPreference(Context context, String key, String defValue)
    {
        SharedPreferences prefs = context.getSharedPreferences(ipPrefsName, 0);
        return prefs.getString(key, null);
    }

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Request USB permission.
     * 
     * @param context Android context.
     * @param device USB device.
     * @return permission granted (true) or not (false).
     */
    private static boolean requestUsbPermission(Context context, UsbDevice device)
    {
        // Expects connectUsbTerminal to have set usbPermissionReceiver and permissionIntent; both
        // branches unregister the receiver, so each registration serves a single call.
        boolean permissionRes = false;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(device))
        {
            logger.info("permission already granted for USB device: " + device);
            context.unregisterReceiver(usbPermissionReceiver);
            permissionRes = true;
        } else
        {
            logger.info("requesting permission for USB device: " + device);
            // wait requires holding this monitor, hence the synchronized block; the thread stays
            // blocked until notify or notifyAll is called on the same object or the thread is
            // interrupted.
            synchronized (usbPermissionReceiver)
            {
                // Requesting for permission to connect on USB
                usbManager.requestPermission(device, permissionIntent);
                try
                {
                    usbPermissionReceiver.wait();
                } catch (InterruptedException ignored)
                {
                    // TODO Appropriate error handling
                }
            }
            context.unregisterReceiver(usbPermissionReceiver);

            // The result is read again from UsbManager, so an interrupted or spurious wakeup still
            // reports the real permission state.
            permissionRes = usbManager.hasPermission(device);
        }

        return (permissionRes);
    }

    /**
     * Retreive the list of bonded Bluetooth devices
     * 
     * @return the Bluetooth terminals, or null if none is found.
     */
    private static List<ConnectedTerminal> getBluetoothTerminals()
    {
        // Returns null when no adapter can be obtained or Bluetooth is disabled; the list is also
        // null when no eligible device is found.
        if (logger != null && logger.isLoggable(Level.ALL))
        {
            logger.info("Get bounded Bluetooth device list...");
        }

        // On teste le Bluetooth et s'il n'est pas activé, renvoyer une erreur
        BluetoothAdapter bluetoothAdapter = null;
        try
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e)
        {
            // The retry sits in its own try because Looper.prepare throws when the thread already
            // has a Looper; that case returns null.
            try
            {
                if (logger != null && logger.isLoggable(Level.ALL))
                {
                    logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                }
                e.printStackTrace();

                // Préparation d'un Looper avant une nouvelle tentative
                Looper.prepare();

                if (bluetoothAdapter == null)
                {
                    try
                    {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    } catch (Exception ex)
                    {
                        if (logger != null && logger.isLoggable(Level.ALL))
                        {
                            logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                        }
                        ex.printStackTrace();

                        bluetoothAdapter = null;
                    }

                    if (bluetoothAdapter == null)
                    {
                        return null;
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }
        // Reached when the first attempt returned normally; a null adapter means no Bluetooth on
        // the device.
        if (bluetoothAdapter == null)
        {
            return null;
        }

        List<ConnectedTerminal> deviceList = null;
        try
        {
            if (!bluetoothAdapter.isEnabled())
            {
                if (logger != null && logger.isLoggable(Level.ALL))
                {
                    logger.severe("Bluetooth not activated...");
                }
                return null;
            } else
            {
                if (logger != null && logger.isLoggable(Level.ALL))
                {
                    logger.info("Bluetooth activated.");
                }
            }

            // Get the list of bonded devices
            List<String> bondedDeviceList = BluetoothDiscovery.listEligibleDevices(logger, bluetoothAdapter);
            // An empty result leaves deviceList null, so callers get null rather than an empty
            // list.
            if (bondedDeviceList.size() > 0)
            {
                Iterator<String> iTer = bondedDeviceList.iterator();
                while (iTer.hasNext())
                {
                    String nextDeviceName = iTer.next();

                    ConnectedTerminal terminal = null;
                    // Classification ignores case: a name such as "nep-12" becomes "NEP-12" and
                    // yields an ALLPOS terminal, while any other eligible name yields MPOS; the
                    // name serves as the terminal identifier.
                    if (nextDeviceName.toUpperCase().contains("NEP-"))
                    {
                        // TPE
                        terminal = new ConnectedTerminal(Connectivity.BT, ClientType.ALLPOS, nextDeviceName);
                    } else
                    {
                        // mPOS
                        terminal = new ConnectedTerminal(Connectivity.BT, ClientType.MPOS, nextDeviceName);
                    }

                    // The list is created only on the first device, which keeps the null-when-none
                    // result.
                    if (deviceList == null)
                    {
                        deviceList = new ArrayList<ConnectedTerminal>();
                    }
                    deviceList.add(terminal);
                }
            }
        } catch (Exception ex)
        {
            // An exception part-way through returns the terminals already collected.
            ex.printStackTrace();
        }
        return deviceList;
    }

    /**
     * Performs the same registration that connectUsbTerminal does inline: a new receiver for the
     * permission action and the matching PendingIntent.
     */
    private static void registerUsbPermissionReceiver(Context context)
    {
        usbPermissionReceiver = new UsbPermissionListener();
        IntentFilter permissionIntentFilter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
        context.registerReceiver(usbPermissionReceiver, permissionIntentFilter);
        permissionIntent =
                PendingIntent.getBroadcast(context, 0, new Intent("com.sylavex.mpos.USB_PERMISSION"), 0);
    }

    /**
     * commit writes synchronously before returning, so a following readPreference sees the value.
     */
    private static void savePreference(Context context, String key, String value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(ipPrefsName, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Never returns null: absent sources add nothing, so the result may be empty. USB comes first,
     * then Bluetooth, then IP, and the USB probe can block on permission and handshake.
     */
    public static List<ConnectedTerminal> getConnectedTerminalList(Context pContext)
    {
        List<ConnectedTerminal> deviceList = new ArrayList<ConnectedTerminal>();

        // Recherche des équipements USB
        ConnectedTerminal usbTerminal = connectUsbTerminal(pContext);
        if (usbTerminal != null)
        {
            deviceList.add(usbTerminal);
        }

        // Recherche des équipements Bluetooth
        List<ConnectedTerminal> btTerminalList = getBluetoothTerminals();
        if (btTerminalList != null)
        {
            for (ConnectedTerminal nextTerminal : btTerminalList)
            {
                deviceList.add(nextTerminal);
            }
        }

        // Recherche des TPE IP
        List<ConnectedTerminal> ipTerminals = getIpTerminalList(pContext);
        // getIpTerminalList returns null both when nothing is stored and when the two stored
        // strings do not align.
        if (ipTerminals != null)
        {
            for (ConnectedTerminal nextTerminal : ipTerminals)
            {
                deviceList.add(nextTerminal);
            }
        }

        return deviceList;
    }

    /**
     * Splits both stored strings on ";" and pairs entries by index. For example addresses "A;B"
     * with labels "Shop;Back" give two ALLPOS terminals, while "A;B" with only "Shop" fails the
     * length check and returns null.
     */
    public static List<ConnectedTerminal> getIpTerminalList(Context context)
    {
        List<ConnectedTerminal> ipTerminals = null;

        String ipAddressesStr = readPreference(context, ipValuesKey, null);
        String ipLabelsStr = readPreference(context, ipLabelsKey, null);
        if (ipAddressesStr != null && ipLabelsStr != null)
        {
            String[] ipAddresses = ipAddressesStr.split(";");
            String[] ipLabels = ipLabelsStr.split(";");
            // split drops trailing empty strings, so "A;" gives one entry; a length mismatch
            // rejects the whole list.
            if (ipAddresses.length == ipLabels.length)
            {
                for (int i = 0; i < ipAddresses.length; i++)
                {
                    String nextIpAddress = ipAddresses[i];

                    String nextIpLabel = ipLabels[i];

                    // A pair with an empty address or label, as from "A;;B", is skipped while the
                    // other pairs are kept.
                    if (nextIpAddress != null && nextIpLabel != null && !nextIpAddress.isEmpty() && !nextIpLabel.isEmpty())
                    {
                        // Création du terminal qui sera retourné
                        ConnectedTerminal ipTerminal = new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, nextIpLabel, nextIpAddress);
                        if (ipTerminals == null)
                        {
                            // Sized to the number of entries, the most that can be added.
                            ipTerminals = new ArrayList<ConnectedTerminal>(ipAddresses.length);
                        }
                        ipTerminals.add(ipTerminal);
                    }
                }
            }
        }
        return ipTerminals;
    }

    /**
     * Joins the address and label of each terminal that has both non-empty, keeping the two
     * strings aligned by position. With a null list or no valid terminal nothing is written, so
     * the previously stored list stays in place.
     */
    public static void setIpTerminalList(Context context, List<ConnectedTerminal> terminalList)
    {
        String ipAddressesStr = null;
        String ipLabels = null;

        if (terminalList != null)
        {
            for (ConnectedTerminal terminal : terminalList)
            {
                if (terminal.getIp() != null && terminal.getLabel() != null && !terminal.getIp().isEmpty() && !terminal.getLabel().isEmpty())
                {
                    if (ipAddressesStr != null)
                    {
                        // For example terminals (A, "Shop") and (B, "Back") produce "A;B" and
                        // "Shop;Back".
                        ipAddressesStr += ";" + terminal.getIp();

                        ipLabels += ";" + terminal.getLabel();
                    } else
                    {
                        ipAddressesStr = terminal.getIp();

                        ipLabels = terminal.getLabel();
                    }
                }
            }
        }

        // Both strings are always set together, so both keys are written or neither is.
        if (ipAddressesStr != null && ipLabels != null)
        {
            savePreference(context, ipValuesKey, ipAddressesStr);
            savePreference(context, ipLabelsKey, ipLabels);
        }
    }
}
