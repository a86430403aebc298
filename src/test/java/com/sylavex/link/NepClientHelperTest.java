/*
 * Checks the helper that records and lists card-reader terminals, on Robolectric's simulated
 * platform services. One test stores a mixed list of terminals and reads back only its IP entries.
 * The other fills the simulated USB manager, the Bluetooth adapter and the stored IP list, then
 * checks the order and the filtering of the combined list the helper returns.
 */
package com.sylavex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class NepClientHelperTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void quiet() {
		// Sets the shared logger to null before each test, which changes state shared with other
		// tests.
		SylavexLogger.setLogger(null);
	}

	@Test
	public void ipTerminalListIsStoredAndReadBack() {
		// Nothing has been stored yet in this test, so the read gives null rather than an empty
		// list.
		assertNull(NepClientHelper.getIpTerminalList(context));
		NepClientHelper.setIpTerminalList(context, Arrays.asList(
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse 1", "127.0.0.1"),
				new ConnectedTerminal(Connectivity.BT, ClientType.ALLPOS, "NEP-1"),
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse 2", "127.0.0.2")));
		// The Bluetooth entry written between the two IP entries is not returned, and the two IP
		// terminals keep their order.
		List<ConnectedTerminal> terminals = NepClientHelper.getIpTerminalList(context);
		assertEquals(Arrays.asList("Caisse 1@127.0.0.1", "Caisse 2@127.0.0.2"), describe(terminals));
		assertEquals(Connectivity.IP, terminals.get(0).getConnectivity());
	}

	@Test
	public void connectedTerminalsListUsbThenBondedBluetoothThenIp() {
		// A USB device with serial SN1, built through the platform builder; the serial reader stub
		// answers SN1 for any package.
		UsbDevice allposUsb = new UsbDevice.Builder("/dev/bus/usb/001/002", 1504, 4608, 0, 0, 0, "maker", "AllPos", "1.0",
				new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
		// The true flag adds the device with permission already granted in the simulated USB
		// manager.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(allposUsb, true);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A LinkedHashSet keeps the bonded devices in insertion order, so the expected Bluetooth
		// order below is fixed.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
				bonded("00:00:00:00:00:01", "NEP-0042"), bonded("00:00:00:00:00:02", "PosMate-7"), bonded("00:00:00:00:00:03", "Headset"))));
		NepClientHelper.setIpTerminalList(context, Arrays.asList(new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse", "127.0.0.1")));

		List<String> found = new ArrayList<String>();
		for (ConnectedTerminal terminal : NepClientHelper.getConnectedTerminalList(context)) {
			found.add(terminal.getConnectivity() + " " + terminal.getLabel());
		}
		// the Allpos USB terminal needs no connection; the headset is no card reader
		assertEquals(Arrays.asList("USB null", "BT NEP-0042", "BT PosMate-7", "IP Caisse"), found);
	}

	private static BluetoothDevice bonded(String address, String name) {
		// Shadow devices have no name until one is set, and the expected list below reads the
		// label from that name.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Joins label and IP with @, so one string per terminal compares both fields at once.
	 */
	private static List<String> describe(List<ConnectedTerminal> terminals) {
		List<String> result = new ArrayList<String>();
		for (ConnectedTerminal terminal : terminals) {
			result.add(terminal.getLabel() + "@" + terminal.getIp());
		}
		return result;
	}
}
