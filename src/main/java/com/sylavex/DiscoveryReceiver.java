package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the Bluetooth discovery and bonding events of a BluetoothDiscovery.
 */
final class DiscoveryReceiver extends BroadcastReceiver {

	private BluetoothDiscovery owner;
    
	/**
	 * A receiver to catch intent dealing with bluetooth devices discovery.
	 * 
	 * @param bluetoothDiscovery the BluetoothDiscovery instance that has created this receiver.  
	 */
	DiscoveryReceiver(BluetoothDiscovery bluetoothDiscovery) {
		this.owner = bluetoothDiscovery;
	}

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // With a target address, the match is an exact, case-sensitive string comparison;
            // without one, the name prefixes decide. A later match replaces foundDevice.
            if(device != null) {
            	if(owner.targetAddress != null) {
            		if(device.getAddress().equals(owner.targetAddress)) {
                		owner.deviceFound  = true;
                		owner.foundDevice = device;
                	}
            	} else if(BluetoothDiscovery.isCardReaderName(device.getName())) {
            		owner.deviceFound  = true;
            		owner.foundDevice = device;
            	}
            }
        } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	owner.discoveryFinished = true;
        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// A bond change on any device sets the flags. BOND_BONDING is ignored, so discover()
        	// keeps waiting for the final state.
        	switch(device.getBondState())
        	{
        	  case BluetoothDevice.BOND_BONDED:
        		  owner.deviceBonded = true;
        	    break;
        	  case BluetoothDevice.BOND_NONE:
        		  owner.deviceNotBonded = true;
          	    break;
        	  case BluetoothDevice.BOND_BONDING:	  
          	    break;
        	}
        }
    }
}
