package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bluetooth lookup of card readers. The static helpers search bonded devices. discover() runs a
 * blocking discovery and bonding, while DiscoveryReceiver sets the flags below from broadcasts.
 */
public final class BluetoothDiscovery {

	/**
	 * These flags are written by DiscoveryReceiver on the broadcast thread and polled by
	 * discover(). Only deviceFound and discoveryFinished are reset per call; the bond flags and
	 * foundDevice keep values from an earlier call.
	 */
	boolean deviceFound = false;
	boolean discoveryFinished = false;
	boolean deviceBonded = false;
	boolean deviceNotBonded = false;
    BluetoothDevice foundDevice = null;
    final private BroadcastReceiver receiver;
    String targetAddress = null;
    private UUID sppUuid; // Bluetooth spp port uuid (00001101-0000-1000-8000-00805F9B34FB) fixed

	/**
	 * Constructor.
	 */
	public BluetoothDiscovery() {
		sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		receiver = new DiscoveryReceiver(this);
	}
	
	/**
	 * Retrieve the first device in the list of bond known devices that corresponds to the given device name in argument or one of the eligible name if the device name is null.
	 *
	 * @return a BluetoothDevice element
	 */
	public static final BluetoothDevice findDevice(Logger logger, String deviceName) {
		
		// With deviceName set, the match is exact but ignores case. Otherwise the first name
		// passing isCardReaderName wins, in the iteration order of the bonded set. Any exception
		// gives null, including one from Looper.prepare on a thread that already has a Looper.
		BluetoothDevice result = null;
		try {
			BluetoothAdapter bluetoothAdapter = null;
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch(Exception e) {
				if(logger!=null && logger.isLoggable(Level.ALL))
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				e.printStackTrace();
				// Try one more time, as here running in Main Thread, Looper is perhaps not yet defined
				Looper.prepare();
				try {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				} catch(Exception e2) {
					if(logger!=null && logger.isLoggable(Level.ALL))
						logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
					e2.printStackTrace();
				}
			}
			if(bluetoothAdapter != null) {
		    	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
				if(deviceName != null) {
					if(logger!=null && logger.isLoggable(Level.ALL))
		    			logger.info("Connecting to card reader device " + deviceName);
				} else {
					if(logger!=null && logger.isLoggable(Level.ALL))
		    			logger.info("Searching for bounded card reader devices...");
				}
		    	if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
					  if(logger!=null && logger.isLoggable(Level.ALL))
			    			logger.info("Checking device : " + device.getName() + " @ " + device.getAddress());
					  if(deviceName == null) {
						  // Check is the device is eligible 
						  if(isCardReaderName(device.getName())) {
					    	if(logger!=null && logger.isLoggable(Level.ALL))
				    			logger.info("Card reader device found !");
					    	result = device;
					    	break;
						  }
					  } else {
						  if(device.getName().equalsIgnoreCase(deviceName)) {
						    	if(logger!=null && logger.isLoggable(Level.ALL))
					    			logger.info("Card reader device found !");
						    	result = device;
						    	break;
						  }
					  }
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	  }
	
	/**
	 * Allow to retrieve all bond devices names (matching the banking pattern for card readers).
	 *
	 * @return a List of String
	 */
	public static final List<String> listEligibleDevices(Logger logger, BluetoothAdapter adapter) {
		
		// Returns device names only, so two devices with the same name give duplicates. The list
		// is empty when adapter is null or nothing matches.
		List<String> result = new ArrayList<String>();
		if(adapter != null) {
			try {
		    	Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
	    		if(logger!=null && logger.isLoggable(Level.ALL))
		    			logger.info("Searching for bounded card reader devices...");
		    	if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
					  if(logger!=null && logger.isLoggable(Level.ALL))
			    			logger.info("Checking device : " + device.getName() + " @ " + device.getAddress());
					  // Check is the device is eligible 
					  if(isCardReaderName(device.getName())) {
					    	if(logger!=null && logger.isLoggable(Level.ALL))
				    			logger.info("Eligible card reader device found: " + device.getName());
					    	result.add(device.getName());
					  }
					}
				}
			} catch(Exception e) {
				logger.severe("Exception catched by Lumiro : " + e.getMessage());
			}
		}
		return result;
	  }
	
	/**
	 * Removes the pairing with the given device.
	 * 
	 * @param logger logging system.
	 * @param device the device which pairing should be removed.
	 */
	public static void removeBond(Logger logger, BluetoothDevice device) {
		try {
			// removeBond is not public BluetoothDevice API, so it is reached by reflection.
			// Failures are only logged, so logger must not be null.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			logger.severe("Exception catched by Lumiro : " + e.getMessage());
		}
	}
	
	/**
	 * Retrieve a device name and check if it corresponds to the allowed pattern.
	 *
	 * @return a BOOLEAN
	 */
	static final boolean isCardReaderName(String checkedName) {
		// Prefixes are case-sensitive. "SPm3" has no dash, so any name starting with SPm3 matches.
		// null is never eligible.
		return (checkedName != null &&
				(checkedName.startsWith("PosMate-") ||
				 checkedName.startsWith("SPm2-") || 
				 checkedName.startsWith("SPm3") || 
				 checkedName.startsWith("SPm20-") ||
				 checkedName.startsWith("Lecteur-") || 
				 checkedName.startsWith("dilizi") ||
				 checkedName.startsWith("NEP-"))
		);
	}
	
	/**
	 * Discover a device (by address, or an eligible card reader if the address is null) and bond it.
	 *
	 * @param logger logging system.
	 * @param context context used to register the discovery receiver.
	 * @param deviceAddress address of the device to look for, or null.
	 * @return the discovered device, or null if none has been found
	 */
	public final synchronized BluetoothDevice discover(Logger logger, Context context, String deviceAddress) {
		// Blocks the caller until discovery finds a match or finishes, then until bonding ends.
		// Both waits poll every 500 ms with no time limit and keep waiting after an interrupt.
		deviceFound = false;
		discoveryFinished = false;
		targetAddress = deviceAddress;
		try {
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        context.registerReceiver(receiver, filter);
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        context.registerReceiver(receiver, filter);
	        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	        context.registerReceiver(receiver, filter);
	        BluetoothAdapter bluetoothAdapter = null;
	        try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch(Exception e) {
				if(logger!=null && logger.isLoggable(Level.ALL))
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				e.printStackTrace();
				// Try one more time, as here running in Main Thread, Looper is perhaps not yet defined
				Looper.prepare();
				try {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				} catch(Exception e2) {
					if(logger!=null && logger.isLoggable(Level.ALL))
						logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
					e2.printStackTrace();
				}
			}
	        if(bluetoothAdapter != null) {
		        if(bluetoothAdapter.isDiscovering()) {
		        	// Bluetooth discovering process is already running -> stop it as we don't know if the device discovered will match the one we are looking for
		        	bluetoothAdapter.cancelDiscovery();
		        }
		        // Start discovery
	        	bluetoothAdapter.startDiscovery();
	        	// Wait for discovery and issue response to finish
	        	while(!deviceFound && !discoveryFinished) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(deviceFound) {
					if(logger!=null && logger.isLoggable(Level.ALL))
		    			logger.info("New device discovered: " + foundDevice.getName());
				} else if(discoveryFinished) {
					if(logger!=null && logger.isLoggable(Level.ALL))
	    			logger.info("Discovery finished.");
				}
				if(bluetoothAdapter.isDiscovering()) {
					// Cancel discovery
					bluetoothAdapter.cancelDiscovery();
				}
				// The bond wait ends on BOND_BONDED or BOND_NONE for any device, because
				// DiscoveryReceiver does not filter bond events by address.
				if(foundDevice != null) {
				if(logger!=null && logger.isLoggable(Level.ALL))
	    			logger.info("Bonding discovered device...");
					foundDevice.createBond();
					// Wait for the bonding result
					while(!deviceBonded && !deviceNotBonded) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
	        }
	        if(logger!=null && logger.isLoggable(Level.ALL))
    			logger.info("" + "deviceBonded : " + deviceBonded + " ; deviceNotBonded: " + deviceNotBonded);
		} catch(Exception e) {
			e.printStackTrace();
		}
        // Returned whether or not bonding succeeded.
        return foundDevice;
	}
}
