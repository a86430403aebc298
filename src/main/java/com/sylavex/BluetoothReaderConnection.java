/*
 * Keeps a Bluetooth RFCOMM link to a card reader and serves it through the PhysicalInterface calls
 * open2, close2, send2, receive, discard and isDataAvailable. open2 closes any old streams and
 * calls connectTerminal. connectTerminal uses dialogs posted through SylavexLib.uiCallback to
 * pick, pair or retry a reader, then starts this object as a thread. The run loop opens the socket
 * and reports back through the volatile fields connected, aborted and statusText, which
 * connectTerminal polls every 100 ms. send2 and receive call open2 again when the streams are gone
 * or fail, so any of them can block on dialogs.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

public final class BluetoothReaderConnection extends Thread implements PhysicalInterface {

  /**
   * Count of 0xFF bytes that send2 puts in front of an STX frame sent after an idle period, so a
   * 10-byte frame goes out as 42 bytes.
   */
  private static final int HEADER_LENGTH = 32;

  /**
   * Service UUID that run passes to createRfcommSocketToServiceRecord on every connection attempt.
   */
  private static final UUID SPP_UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private static final String LOG_PREFIX = "[BT THREAD] ";

  /**
   * Most recently constructed connection. The constructor interrupts the earlier holder, and
   * close2 clears this field only when it is called on that same object.
   */
  private static BluetoothReaderConnection instance = null;

  private BluetoothServerSocket serverSocket;

  /**
   * Written by the run thread, and read or closed by callers of send2, receive and close2, hence
   * volatile; receive treats null as no link and reopens.
   */
  private volatile BluetoothSocket socket;

  /**
   * Stays true after a successful connect, so when connected drops back to false the run loop
   * starts a new attempt; only the give-up path after six failed attempts clears it.
   */
  private volatile boolean connecting = false;

  /**
   * Set by run from the socket and nulled by closeConnections; send2 treats a null outputStream as
   * the signal to reopen the link.
   */
  private OutputStream outputStream = null;
  private InputStream inputStream = null;

  private boolean bluetoothDisabled = false;
  /**
   * Kept across open2 calls, so once a reader has been chosen or configured, later connectTerminal
   * passes skip the selection menu and look the reader up by this label.
   */
  private String readerLabel = null;
  /**
   * Reader chosen by connectTerminal or pairDevice and read by the run thread when it creates the
   * socket, so it must be set before startReaderThread.
   */
  private BluetoothDevice device = null;

  private static boolean initialized;

  /**
   * send2 uses this as the idle time after which an STX frame gets the 0xFF header; it is not
   * applied to the socket connect.
   */
  private static final int CONNECT_TIMEOUT_MS = 60000; // One minute

  /**
   * Time of the last send2 attempt; it is updated even when the write then fails.
   */
  private long lastSendTime = 0;

  /**
   * Handshake with the connectTerminal wait loop: run sets connected once both streams exist, and
   * aborted is set when run gives up or the thread cannot be started.
   */
  private volatile boolean connected = false;
  private volatile boolean aborted = false;

  /**
   * Progress text such as "Essai 3" set by the run thread; connectTerminal shows it only when it
   * differs from the last text shown.
   */
  private volatile String statusText = null;

  /**
   * Gate the pairing offers and the QR-code mode menu; they are read in this class but never
   * reassigned.
   */
  private boolean pairingEnabled = true;
  private boolean qrCodeSupported = true;


  public BluetoothReaderConnection() {

    // Interrupting the earlier instance ends its run loop, which closes that instance's socket and
    // streams on the way out.
    if (BluetoothReaderConnection.instance != null) {
      BluetoothReaderConnection.instance.interrupt();
    }
    BluetoothReaderConnection.instance = this;
  }

  /**
   * Pairs a reader by discovery, either blind (null target) or with a value typed or scanned into
   * a key-entry dialog. It then waits a fixed time and checks the bond state. On failure it offers
   * retry or exit, and a retry calls this method again, so a run of failures nests recursive calls
   * until the bond succeeds or the user exits or gives no answer. The result is left in the device
   * field.
   */
  private void pairDevice(boolean qrCode){

    if (qrCode){
      UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
              "Association Bluetooth en cours...\n"
                      + "Scanner le QR code du terminal.", MessageCode.BT_PAIRING_QR_CODE_MODE);
      SylavexLib.uiCallback.postUIRequest(uiRequest);

      String[] keys = new String[] { "VALIDER"};
      // Key-entry dialog with a 60 s timeout and the single key whose label is also used to parse
      // the reply below.
      uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "Saisi de la MAC adress du lecteur :", 60000, false, keys, MessageCode.BT_DISCOVERY_QR_CODE_ENTRY);
      String macAddressKeysEntry = SylavexLib.uiCallback.postUIRequest(uiRequest);

      if(macAddressKeysEntry != null && !macAddressKeysEntry.isEmpty()){
        if(SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)){
          SylavexLogger.sylavexLogger.info("MAC address key entry: " + macAddressKeysEntry);
        }

        // The reply may come back as the key label, a semicolon, then the value; when the first
        // part matches the key label case-insensitively, only the second part is kept, so
        // "VALIDER;abc" becomes "abc".
        String[] resp = macAddressKeysEntry.split(";");
        if(resp.length > 1 && resp[0].equalsIgnoreCase(keys[0])){
          macAddressKeysEntry = resp[1];
        }
      } else {
        if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)){
          SylavexLogger.sylavexLogger.info("MAC address key entry: is null or empty");
        }
      }

      // device is replaced only when an entry was given; with an empty or null entry the earlier
      // value stays, and the bond check below uses that value.
      if(macAddressKeysEntry != null && !macAddressKeysEntry.isEmpty()){
        device = new BluetoothDiscovery().discover(SylavexLogger.sylavexLogger, SylavexLib.appContext, macAddressKeysEntry);
      }



    } else{
      // Display info message for the pairing.
      UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
              "Association Bluetooth en cours...\n"
                      + "Mettre le lecteur en mode découverte.", MessageCode.BT_PAIRING);
      SylavexLib.uiCallback.postUIRequest(uiRequest);

      // Trigger the Bluetooth pairing.
      device = new BluetoothDiscovery().discover(SylavexLogger.sylavexLogger, SylavexLib.appContext, null);
    }


    // Give time to the Bluetooth device to pair.
    ThreadUtil.sleep(7000);

    // If the pairing failed.
    if (device == null || device.getBondState() != BluetoothDevice.BOND_BONDED) {
      // The menu reply is the chosen label and is compared to these strings case-insensitively.
      String[] retry = new String[] { "Essayer de nouveau", "Sortir"};
      UIRequest uiRequestErrorDIalog = new UIRequest(ActionType.MENU, "L'association Bluetooth a échouée, que désirez vous faire ?", 120000, false,
              retry, MessageCode.BT_PAIRING_ERROR_DIALOG);
      String answer = SylavexLib.uiCallback.postUIRequest(uiRequestErrorDIalog);

      if (answer != null && !answer.isEmpty()) {
        if (answer.equalsIgnoreCase(retry[0])) {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("User selected the retry.");
          }

          // Setup the dialog for mode selection.
          if (qrCodeSupported) {
            String[] discoveryModes = new String[] { "Normal", "QR code" };
            UIRequest uiRequestSelectMode = new UIRequest(ActionType.MENU,
                    "Mode d'association Bluetooth :", 120000, false, discoveryModes,
                    MessageCode.BT_DISCOVERY_MODE);
            String discoveryModeAnswer = SylavexLib.uiCallback.postUIRequest(uiRequestSelectMode);

            // Picking "Normal" leaves qrCode as it was, so a retry that started in QR mode stays
            // in QR mode; the menu can only switch to QR.
            if (discoveryModeAnswer != null && !discoveryModeAnswer.isEmpty()) {
              if(discoveryModeAnswer.equalsIgnoreCase(discoveryModes[0])){
                if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                  SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : normal");
                }
              }

              if (discoveryModeAnswer.equalsIgnoreCase(discoveryModes[1])) {
                if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                  SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : QR code");
                }
                qrCode = true;
              }
            } else {
              if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("User did not select the Bluetooth discovery mode.");
              }
            }
          }

          pairDevice(qrCode);

        } else {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("User selected to Abort!");
          }
        }
      } else {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("No user choice!");
        }
      }
    }
  }

  /**
   * Runs the reader selection and connection loop and returns true only when the run thread
   * reports connected. Each pass shows progress, gets the adapter and lists the eligible devices.
   * It then picks a device by configured label, by menu, or through pairing, starts the reader
   * thread and waits for it. After a failure, a dialog decides between another pass, pairing a new
   * reader, or giving up.
   */
  private boolean connectTerminal(ConnectedTerminal cT) {
    boolean result = false;

    while (true) {

      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info("Init Bluetooth connection...");
      }

      String errorText = "Connexion lecteur...";
      UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, errorText, MessageCode.POSMATE_CONNECTION);
      SylavexLib.uiCallback.postUIRequest(uiRequest);

      BluetoothAdapter mBluetoothAdapter = null;

      try {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      } catch (Exception e) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
          SylavexLogger.sylavexLogger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
        }
        e.printStackTrace();

        // Retry once after preparing a Looper on this thread.
        Looper.prepare();

        try {
          mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e1) {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
            SylavexLogger.sylavexLogger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
          }
          e1.printStackTrace();
        }
      }

      // No adapter ends the call with false straight away, with no dialog and no retry.
      if (mBluetoothAdapter == null) {
        // Device does not support Bluetooth
        return result;
      }

      if (!mBluetoothAdapter.isEnabled()) {
        // Bluetooth is not enable.
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
          SylavexLogger.sylavexLogger.severe("Bluetooth not activated...");
        }
        // Only recorded here; with Bluetooth off the user sees a 30 s notice and the call returns
        // false without a retry dialog.
        bluetoothDisabled = true;
        String[] cancel = new String[1];
        cancel[0] = "VALIDER";
        UIRequest uiRequestCancel = new UIRequest(ActionType.QUESTION, "Bluetooth désactivé", 30000, false, cancel, MessageCode.BT_DISCOVERY);
        SylavexLib.uiCallback.postUIRequest(uiRequestCancel);

        return result;
      } else {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("Bluetooth activated.");
        }
      }

      // Cleared on each pass so that a device from an earlier pass is not connected again when
      // this pass selects nothing.
      device = null;

      List<String> candidates = BluetoothDiscovery.listEligibleDevices(SylavexLogger.sylavexLogger, mBluetoothAdapter);

      // Check if there is a device provided in the configuration.
      if (cT != null
              && cT.getConnectivity() == Connectivity.BT
              && cT.getLabel() != null) {
        // A configured BT terminal label takes priority over the device list; a retry sets cT to
        // null, so later passes rely on the stored readerLabel alone.
        readerLabel = cT.getLabel();
      }

      // If there is multiple bonded terminal and no selected terminal.
      if (candidates.size() > 1 && readerLabel == null) {
        // Fill the keys for the dialog.
        String[] keys = new String[candidates.size()];
        int i = 0;
        for (String name : candidates) {
          keys[i] = name;
          i++;
        }

        UIRequest uiRequestSelectDevice = new UIRequest(ActionType.MENU, "Choix du lecteur de carte :", 120000, false, keys,
                MessageCode.MULTIPLE_CARD_READERS);
        // The menu reply becomes readerLabel directly; an empty reply is set back to null so the
        // next pass shows the menu again.
        readerLabel = SylavexLib.uiCallback.postUIRequest(uiRequestSelectDevice);

        if (readerLabel != null && !readerLabel.isEmpty()) {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("User selected " + readerLabel);
          }
          device = BluetoothDiscovery.findDevice(SylavexLogger.sylavexLogger, readerLabel);

        } else {
          if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("User did not select a bounded card reader.");
          }
          readerLabel = null;
        }

        // If there is no bonded card reader.
      } else if (candidates.size() <= 0) {
        // If we have the authorization to use it and we are into a version >= 4.4
        if (pairingEnabled && Build.VERSION.SDK_INT >= 19) {
          String[] keys = new String[2];
          keys[0] = "NON";
          keys[1] = "OUI";

          UIRequest uiRequestPairingDialog = new UIRequest(ActionType.QUESTION, "Lancer une procédure d'association Bluetooth ?",
                  120000, false, keys, MessageCode.BT_DISCOVERY);
          String answer = SylavexLib.uiCallback.postUIRequest(uiRequestPairingDialog);

          if (answer != null && !answer.isEmpty() && answer.equalsIgnoreCase(keys[1])) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
              SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery");
            }

            boolean qrCode = false;
            if(qrCodeSupported){
              String[] discoveryModes = new String[] { "Normal", "QR code" };
              UIRequest uiRequestSelectMode = new UIRequest(ActionType.MENU,
                      "Mode d'association Bluetooth :", 120000, false, discoveryModes,
                      MessageCode.BT_DISCOVERY_MODE);
              String discoveryModeAnswer = SylavexLib.uiCallback.postUIRequest(uiRequestSelectMode);

              if (discoveryModeAnswer != null && !discoveryModeAnswer.isEmpty()) {
                if(discoveryModeAnswer.equalsIgnoreCase(discoveryModes[0])){
                  if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                    SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : normal");
                  }
                }

                if (discoveryModeAnswer.equalsIgnoreCase(discoveryModes[1])) {
                  if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                    SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : QR code");
                  }
                  qrCode = true;
                }
              } else {
                if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                  SylavexLogger.sylavexLogger.info("User did not select the Bluetooth discovery mode.");
                }
              }
            }

            pairDevice(qrCode);
          } else {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
              SylavexLogger.sylavexLogger.info("User did not select the Bluetooth discovery.");
            }
          }
        }
      } else if (candidates.size() == 1 || readerLabel != null) {
        // With exactly one candidate and no configured or selected label, readerLabel is null when
        // passed here.
        device = BluetoothDiscovery.findDevice(SylavexLogger.sylavexLogger, readerLabel);
      }

      // Only a bonded device starts a connection; anything else goes directly to the failure
      // dialog below.
      if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
        errorText = "Connexion lecteur...";
        uiRequest = new UIRequest(ActionType.MESSAGE, errorText, MessageCode.POSMATE_CONNECTION);
        SylavexLib.uiCallback.postUIRequest(uiRequest);

        // Starts the run thread, or wakes an idle one, and then waits for its connected or aborted
        // flag.
        startReaderThread();

        String status = "";
        // This wait has no timeout of its own; it ends when run connects or gives up after its
        // attempt limit and sets aborted.
        while (!connected && !aborted) {
          ThreadUtil.sleep(100);
          if (statusText != null && !status.equalsIgnoreCase(statusText)) {

            status = statusText;

            errorText = "Connexion lecteur... " + status;
            uiRequest = new UIRequest(ActionType.MESSAGE, errorText, MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequest);
          }
        }

        if (connected) {
          result = true;
          break;
        }
      }

      // The third option is shown only when pairing is allowed on API 19 or later; the later test
      // against retry[2] is harmless with the short menu, because that label is not offered there.
      String[] retry = new String[] { "Essayer de nouveau", "Sortir", "Associer un nouveau lecteur" };
      String[] retry_v2 = new String[] { "Essayer de nouveau", "Sortir"};
      UIRequest uiRequestRetryDialog = null;
      if (Build.VERSION.SDK_INT >= 19 && pairingEnabled) {
        uiRequestRetryDialog = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échouée, que désirez vous faire ?", 120000, false,
                retry, MessageCode.BT_ERROR_DIALOG);
      } else {
        uiRequestRetryDialog = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échouée, que désirez vous faire ?", 120000, false,
                retry_v2, MessageCode.BT_ERROR_DIALOG);
      }

      String answer = SylavexLib.uiCallback.postUIRequest(uiRequestRetryDialog);

      // A missing answer, such as a dialog timeout, ends the loop and returns false.
      if (answer == null || answer.isEmpty()) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("No answer from the user!");
        }
        break;
      }

      // New-reader path: pair, wait once for a connection, then leave the loop whether or not it
      // connected, with no further retry dialog.
      if (answer.equalsIgnoreCase(retry[2])) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery of a new device");
        }

        boolean qrCode = false;
        if(qrCodeSupported){
          String[] discoveryModes = new String[] { "Normal", "QR code" };
          UIRequest uiRequestSelectMode = new UIRequest(ActionType.MENU,
                  "Mode d'association Bluetooth :", 120000, false, discoveryModes,
                  MessageCode.BT_DISCOVERY_MODE);
          String discoveryModeAnswer = SylavexLib.uiCallback.postUIRequest(uiRequestSelectMode);

          if (discoveryModeAnswer != null && !discoveryModeAnswer.isEmpty()) {
            if(discoveryModeAnswer.equalsIgnoreCase(discoveryModes[0])){
              if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : normal");
              }
            }

            if (discoveryModeAnswer.equalsIgnoreCase(discoveryModes[1])) {
              if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("User selected the Bluetooth discovery mode : QR code");
              }
              qrCode = true;
            }
          } else {
            if (SylavexLogger.sylavexLogger != null && SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
              SylavexLogger.sylavexLogger.info("User did not select the Bluetooth discovery mode.");
            }
          }
        }

        pairDevice(qrCode);

        if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {

          errorText = "Connexion lecteur...";
          uiRequest = new UIRequest(ActionType.MESSAGE, errorText, MessageCode.POSMATE_CONNECTION);
          SylavexLib.uiCallback.postUIRequest(uiRequest);

          startReaderThread();

          String status = "";
          while (!connected && !aborted) {
            ThreadUtil.sleep(100);
            if (statusText != null && !status.equalsIgnoreCase(statusText)) {

              status = statusText;

              errorText = "Connexion lecteur - " + status;
              uiRequest = new UIRequest(ActionType.MESSAGE, errorText, MessageCode.POSMATE_CONNECTION);
              SylavexLib.uiCallback.postUIRequest(uiRequest);
            }
          }

          if (connected) {
            result = true;
          }
        }
        break;

      } else if (!answer.equalsIgnoreCase(retry[0])) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("User choosen to abort!");
        }
        break;
      }

      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info("User selected the retry");
      }

      // Only the retry answer reaches here; dropping cT means the next pass uses readerLabel and
      // the device list.
      cT = null;
    }

    return result;
  }

  /**
   * A Thread can be started only once, so an already running thread is not restarted; setting
   * connecting to true is what makes an idle run loop try again. If the thread has already
   * finished after an interrupt, start throws, and the catch turns this into aborted so the
   * caller's wait loop ends.
   */
  private void startReaderThread() {

    SylavexLogger.sylavexLogger.warning("initCardReaderClient() Start thread");
    try {

      connecting = true;
      aborted = false;

      if (!this.isAlive()) {
        this.start();
      }
    } catch (Exception e) {
      SylavexLogger.sylavexLogger.severe("initCardReaderClient() " + e);
      aborted = true;
    }
  }

  private int connectDefault() {
    return open2((String) null);
  }

  /**
   * Synchronized so that callers and the run thread do not close the same objects at once.
   * connected goes false first, which drops the run thread out of its connected wait; since
   * connecting stays true, that thread then starts reconnecting. Each close has its own try, so a
   * failing stream close does not stop the socket from closing. Fields are nulled so that send2
   * and receive notice the link is gone.
   */
  private synchronized void closeConnections() {

    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
      SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing Connections...");
    }

    connected = false;

    // Close InputStream
    try {

      if (inputStream != null) {

        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing InputStream...");
        }

        inputStream.close();
        inputStream = null;
      }
    } catch (IOException e) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Unable to close InputStream " + e.getMessage());
      }
    }

    // Close OutputStream
    try {

      if (outputStream != null) {

        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing OutputStream...");
        }

        outputStream.close();
        outputStream = null;
      }
    } catch (IOException e) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Unable to close OutputStream " + e.getMessage());
      }
    }

    // Close socket
    try {

      if (socket != null) {

        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Closing socket...");
        }

        socket.close();
        socket = null;
      }
    } catch (IOException e) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Unable to close socket " + e.getMessage());
      }
    }
  }

  /**
   * Called by run on the fourth attempt. It turns the adapter off, waits 5 s, turns it on and
   * waits 5 s, so the run thread is blocked for about 10 s. The "RBT" status is overwritten right
   * after by the attempt number.
   */
  private void resetBluetoothAdapter() {
    BluetoothAdapter mBluetoothAdapter = null;
    try {
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    } catch (Exception e) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
        SylavexLogger.sylavexLogger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
      }
      e.printStackTrace();

      // Retry once after preparing a Looper on this thread.
      Looper.prepare();

      try {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      } catch (Exception e1) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
          SylavexLogger.sylavexLogger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
        }
        e1.printStackTrace();
      }
    }
    if (mBluetoothAdapter != null) {
      statusText = "RBT";
      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "TURNING OFF Bluetooth adapter....");
      }
      mBluetoothAdapter.disable();
      ThreadUtil.sleep(5000);

      if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info(LOG_PREFIX + "TURNING ON Bluetooth adapter....");
      }
      mBluetoothAdapter.enable();
      ThreadUtil.sleep(5000);
    }
  }

  /**
   * Releases the static slot only when this object holds it, closes the link and interrupts the
   * run loop so the thread ends; it always returns 1.
   */
  @Override public final int close2() {
    if (this == instance) {
      instance = null;
    } else {
      SylavexLogger.sylavexLogger.severe("close() not the good one");
    }

    closeConnections();

    try {
      this.interrupt();
    } catch (Exception e) {
      SylavexLogger.sylavexLogger.severe("close() " + e);
    }
    return 1;
  }

  @Override public final int open2(String identifier) {
    int retCode = 1;

    closeConnections();

    ConnectedTerminal cT = null;

    if (identifier != null && identifier.startsWith("BT://")) {
      cT = new ConnectedTerminal(Connectivity.BT, ClientType.ALLPOS, identifier.replace("BT://", ""));
    }

    boolean success = false;

    success = connectTerminal(cT);

    if (!success) {
      retCode = -1;
    }

    return retCode;
  }

  /**
   * Reopens through open2 when there is no output stream or discard reports a broken stream. It
   * returns the caller's len on success, not counting any added header, and -1 when no stream
   * could be obtained or both writes failed.
   */
  @Override public final int send2(byte[] buffer, int len) {
    int retCode = len;
    if (outputStream == null) {
      SylavexLogger.sylavexLogger.severe("send() socket closed");
      open2((String) null);
    } else {
      if (discard() < 0) {
        open2((String) null);
      }
    }

    if (outputStream == null) {
      retCode = -1;
    } else {
      long currentTime = System.currentTimeMillis();

      int Nlen = len;
      byte[] newBuffer = buffer;
      // After a minute without sending, an STX frame is preceded by a 32-byte 0xFF header.
      if (buffer[0] == 2 && ThreadUtil.isElapsed(lastSendTime, CONNECT_TIMEOUT_MS)) {
        Nlen = len + HEADER_LENGTH;
        newBuffer = new byte[Nlen];
        System.arraycopy(buffer, 0, newBuffer, HEADER_LENGTH, len);

        for (int i = 0; i < HEADER_LENGTH; i++) {
          newBuffer[i] = (byte) 0xFF;
        }
      }

      lastSendTime = currentTime;

      try {
        outputStream.write(newBuffer, 0, Nlen);
      } catch (IOException e) {
        SylavexLogger.sylavexLogger.severe("send() Write error..." + e);
        if (open2((String) null) < 0) {
          retCode = -1;
        } else {
          try {
            outputStream.write(newBuffer, 0, Nlen);
          } catch (IOException ex) {
            SylavexLogger.sylavexLogger.severe("send() Second Write error..." + ex);
            closeConnections();
            retCode = -1;
          }
        }
      }
      if (retCode != -1) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
          SylavexLogger.sylavexLogger.fine(ThreadUtil.dumpBuffer(1, newBuffer, 0, Nlen));
        } else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
          SylavexLogger.sylavexLogger.info("send() bytes sent :" + Nlen);
        }
      }
    }
    return retCode;
  }

  /**
   * Returns the number of bytes read, 0 when nothing arrives before timeoutms or on a socket
   * timeout, and -1 on a read error, end of stream or a failed reopen. It polls available so that
   * read is called only when data is waiting; with timeoutms of 10 or less the loop spins without
   * sleeping.
   */
  @Override public final int receive(byte[] buffer, int offset, int len, int timeoutms) {
    int retCode = -1;
    if (socket == null) {
      SylavexLogger.sylavexLogger.severe("recv() socket closed");
      open2((String) null);
      if (socket == null) {
        return retCode;
      }
    }

    int nbBytesReceived = 0;
    long currentTime = System.currentTimeMillis();
    do {
      try {

        if (inputStream.available() > 0) {
          // read may return fewer than len bytes; a return of -1 at end of stream ends the loop
          // and is handled as an error below.
          nbBytesReceived = inputStream.read(buffer, offset, len);
        } else if (timeoutms > 10) {
          ThreadUtil.sleep(1);
        }
      } catch (SocketTimeoutException ste) {
        SylavexLogger.sylavexLogger.severe("recv() Read timeout" + ste);
        return 0;
      } catch (Exception ex) {
        SylavexLogger.sylavexLogger.severe("recv() Read error..." + ex);
        closeConnections();
        return -1;
      }
    } while (nbBytesReceived == 0 && !ThreadUtil.isElapsed(currentTime, timeoutms));

    if (nbBytesReceived > 0) {
      retCode = nbBytesReceived;
      if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        SylavexLogger.sylavexLogger.fine(ThreadUtil.dumpBuffer(0, buffer, offset, nbBytesReceived));
      } else if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
        SylavexLogger.sylavexLogger.info("recv() bytes received :" + nbBytesReceived);
      }
    } else {
      if (nbBytesReceived == 0) {
        SylavexLogger.sylavexLogger.info("recv() nothing...");
      } else {
        SylavexLogger.sylavexLogger.severe("recv() error :" + nbBytesReceived);
        closeConnections();
      }
      retCode = nbBytesReceived;
    }

    return retCode;
  }

  /**
   * Checks the stream once and does not wait for timeoutms. If the check throws and there is no
   * stream, it tries to reopen, sleeps 1 s if that still gave no stream, and returns false.
   */
  @Override public final boolean isDataAvailable(int timeoutms) {
    boolean result = false;

    long currentTime = System.currentTimeMillis();
    try {
      if (inputStream.available() > 0) {
        result = true;
      }
    } catch (Exception e) {
      SylavexLogger.sylavexLogger.severe("wait() available error..." + e);
      if (inputStream == null) {
        open2((String) null);
        if (inputStream == null) {
          ThreadUtil.sleep(1000);
        }
      }
    }

    return result;
  }

  /**
   * Drains the waiting input one byte at a time and returns 0 even when bytes were dropped; it
   * returns -1 only when the stream throws, including when it is null, and send2 treats that as a
   * broken link.
   */
  @Override public final int discard() {
    int result = 0;
    int nbByteTrashed = 0;

    try {
      while (inputStream.available() > 0) {
        inputStream.read();
        nbByteTrashed++;
      }
      if (nbByteTrashed > 0) {
        SylavexLogger.sylavexLogger.severe("trash() nb trashed :" + nbByteTrashed);
      }
    } catch (Exception e) {
      SylavexLogger.sylavexLogger.severe("trash() " + e);
      result = -1;
    }
    return result;
  }

  /**
   * Connection state machine on this thread. While connecting is set it makes numbered socket
   * attempts; after a success it holds until connected is cleared; otherwise it idles, checking
   * every 100 ms. It exits only on interrupt, and interrupted sleeps land in the outer catch.
   * Either way the link is closed on the way out.
   */
  @Override public final void run() {
    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
      SylavexLogger.sylavexLogger.info(LOG_PREFIX + "**************** RUN START ***********************");
    }

    connected = false;
    aborted = false;
    connecting = true;
    int retryUntilRestart = 0;
    try {
      while (!isInterrupted()) {
        if (connecting) {

          retryUntilRestart++;

          if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Creating socket on UUID = " + SPP_UUID);
            if (device != null) {
              SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Device name = " + device.getName());
            }
          }

          try {
            // Attempt trace: attempts 1 to 3 only try the socket; attempt 4 resets the adapter and
            // then tries; attempts 5 and 6 try again; the seventh pass does not try, sets aborted
            // so connectTerminal stops waiting, and clears connecting so the thread idles.
            if (retryUntilRestart == 4) {
              resetBluetoothAdapter();
            } else if (retryUntilRestart > 6) {
              if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info(LOG_PREFIX + "The card reader is paired but it is probably off. Stop trying to connect.");
              }
              closeConnections();
              aborted = true;
              connecting = false;
              continue;
            }

            statusText = "Essai " + Integer.toString(retryUntilRestart);

            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
              SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Try standard connection method...");
            }
            // Uses the device field set by connectTerminal; a null device throws here and is
            // handled below as a failed attempt.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            if (socket != null) {
              socket.connect();

              if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Connection established in active mode");
              }
            } else {
              throw new IOException("Error during socket initialization.");
            }

            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
              SylavexLogger.sylavexLogger.info(LOG_PREFIX + "Getting streams...");
            }

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // Set only after both streams exist, so connectTerminal never returns success before
            // send2 and receive can use them.
            connected = true;
          } catch (Exception e) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
              SylavexLogger.sylavexLogger.severe(LOG_PREFIX + "Can't open socket connection : " + e.getMessage());
            }
            // A failed attempt closes any partly opened socket and waits 1 s; the counter is not
            // reset, so failures add up toward the reset and the give-up limit.
            closeConnections();

            // Sleep until the next try.
            Thread.sleep(1000);
            continue;
          }

          // Holds while the link is up; closeConnections from any thread ends the wait, and the
          // counter is reset so the reconnect that follows gets the full attempt schedule.
          while (!isInterrupted() && connected) {
            Thread.sleep(100);
          }
          retryUntilRestart = 0;
          continue;
        }

        // Idle state after giving up; the counter is reset so a later wake-up by startReaderThread
        // starts again at attempt 1.
        Thread.sleep(100);
        retryUntilRestart = 0;
      }

      // Reached after an interrupt from close2 or from a newer instance's constructor, so the
      // streams and socket do not outlive the thread.
      closeConnections();

    } catch (Exception e) {
      if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
        SylavexLogger.sylavexLogger.severe(LOG_PREFIX + ">> Exception " + e);
      }
      closeConnections();
    }

    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
      SylavexLogger.sylavexLogger.info(LOG_PREFIX + "**************** RUN END ***********************");
    }

  }
}
