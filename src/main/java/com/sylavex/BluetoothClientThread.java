/*
 * Runs the message protocol over a Bluetooth RFCOMM connection. run either connects out to the
 * remote device (active mode) or listens and accepts one call (passive mode). Once connected it
 * takes the socket streams, starts a new MessageReader and MessageWriter that are given this
 * thread, then loops reading frames and passing each one to handleReceived. readBytes and
 * writeBytes expose the streams through ByteTransport. On a null frame or an IO error, close tears
 * down the streams, the helper threads and the sockets, and the outer loop reconnects; repeated
 * active-mode failures lead to one adapter restart and then stop the thread.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BluetoothClientThread extends AbstractMessageThread implements ByteTransport {
	private static String logPrefix = "[BT THREAD] ";
	private BluetoothServerSocket serverSocket;
	private BluetoothSocket clientSocket;
	private BluetoothDevice remoteDevice;
	/**
	 * Static, so it is shared by every instance: while one instance restarts the adapter, the run
	 * loop of any instance that checks this flag breaks out.
	 */
	private static volatile boolean adapterRestarting = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public BluetoothClientThread(String name, BluetoothDevice d, Logger logger, boolean passiveMode) {
		// passiveMode is inverted here: false means this side connects out, true means it waits
		// for an incoming connection.
		super(logger, !passiveMode);
		remoteDevice = d;
	}

	@Override
	public final int readBytes(final byte[] buffer) throws IOException {
		// Valid only between run getting the streams and close setting them back to null; at any
		// other time the field is null.
		return inputStream.read(buffer);
	}

	@Override
	public final void writeBytes(final byte[] buffer) throws IOException {
		// Same window as readBytes: the stream exists only while a connection is open.
		outputStream.write(buffer);
	}

	/**
	 * Creates the socket through the hidden createRfcommSocket method, called by reflection.
	 * 
	 * @return initialized Bluetooth socket.
	 */
	private synchronized BluetoothSocket createReflectiveSocket(BluetoothDevice device) {
		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> Using Reflection method to create socket...");
		Method m = null;
		try {
			// Looks up a public createRfcommSocket method that takes an int channel number.
			m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		}

		BluetoothSocket sock = null;
		try {
			// Opens on channel 1; if the call throws, the exception is logged and sock stays null.
			sock = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalAccessException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		}

		return sock;
	}

	/**
	 * Creates an RFCOMM socket to the remote device for the given service UUID.
	 * 
	 * @param serviceUuid
	 *            uuid of the service on the server side.
	 * @throws IOException
	 *             if problem creating socket.
	 * @return initialized Bluetooth socket.
	 */
	private synchronized BluetoothSocket createSocketFromUuid(UUID serviceUuid) throws IOException {
		// get a BluetoothSocket to connect with the given BluetoothDevice
		return remoteDevice.createRfcommSocketToServiceRecord(serviceUuid);
	}

	// This will restart the BT adapter
	private void restartBluetoothAdapter() {
		// clean and restart the Bluetooth Adapter
		BluetoothAdapter bluetoothAdapter = null;
		try {
			// On the first failure, a Looper is prepared for this thread and the lookup is
			// retried; Looper.prepare throws if this thread already has a Looper.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
			e.printStackTrace();
			Looper.prepare();
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception e2) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				e2.printStackTrace();
			}
		}
		if (bluetoothAdapter != null) {
			// Stays true for the roughly 10 seconds of disable, sleep, enable and sleep, so any
			// run loop that checks it in that time exits.
			adapterRestarting = true;
			status = "Redémarrage BT";
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> TURNING OFF Bluetooth adapter....");
			// disable and enable return before the adapter has changed state, so fixed 5000 ms
			// sleeps give it time to switch off and back on.
			bluetoothAdapter.disable();
			try {
				Thread.sleep(5000);// Wait for adapter to turn OFF
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so that run's isInterrupted check still sees it and
				// ends the loop.
				Thread.currentThread().interrupt();
			}
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> TURNING ON Bluetooth adapter....");
			bluetoothAdapter.enable();
			try {
				Thread.sleep(5000);// Wait for adapter to turn ON
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			adapterRestarting = false;
		}
	}


	/**
	 * This method closes all threads and streams.
	 */
	@Override
	public final synchronized void close() {

		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + logPrefix + "Closing Connections...");
		try {
			// Each resource is nulled after it is closed, so close can be called twice. run relies
			// on clientSocket becoming null to open a new socket, and sendMessage relies on
			// writeThread becoming null to wait for the next writer.
			if (inputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + logPrefix + "Closing InputStream...");
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + logPrefix + "Unable to close InputStream " + e.getMessage());
		}
		try {
			if (outputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + logPrefix + "Closing OutputStream...");
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + logPrefix + "Unable to close OutputStream " + e.getMessage());
		}
		// Only live threads are interrupted and cleared; a reference to a thread that has already
		// ended is kept.
		if (readThread != null && readThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + logPrefix + "Closing read thread...");
			readThread.interrupt();
			readThread = null;
		}
		if (writeThread != null && writeThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + logPrefix + "Closing write thread...");
			writeThread.interrupt();
			writeThread = null;
		}
		try {
			if (clientSocket != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + logPrefix + "Closing socket...");
				clientSocket.close();
				clientSocket = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + logPrefix + "Unable to close socket " + e.getMessage());
		}
		try {
			if (serverSocket != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + logPrefix + "Closing server socket...");
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
		}
	}

	@Override
	public final void run() {

		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + logPrefix + "**************** RUN START ***********************");
		connected = false;
		this.stopped = false;

		// restart records whether the adapter has already been restarted during the current run of
		// failures; errorCount counts active connect attempts.
		boolean restart = false;
		int errorCount = 0;
		// The infinite loop that constantly tries to open connection
		try {
				while (!isInterrupted()) {
					if(adapterRestarting) {
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> restarting BT adapter");
						break;
					}

					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("[TYClient] >> " + logPrefix + "Creating socket on UUID = " + serviceUuid);

					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("[TYClient] >> " + logPrefix + "Device name = " + remoteDevice.getName());

					try {

						if(clientSocket == null) {
							if(activeMode) {
								// With both counters at zero, attempts 1 to 3 only try to connect.
								// Attempt 4 restarts the adapter, resets errorCount to 0 and still
								// connects in the same pass, uncounted. After that, counts 1 and 2
								// retry, and count 3 (greater than 2 with restart true) marks the
								// thread stopped.
								errorCount++;
								status = "Essai " + Integer.toString(errorCount);
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> " + logPrefix + "Try standard connection method...");
								if(errorCount > 3 && !restart) {
									if (logger != null && logger.isLoggable(Level.ALL))
										logger.info("[TYClient] >> " + logPrefix + "Failed to open the Bluetooth connection after 3 retries --> restart the Bluetooth adapter!");
									restart = true;
									errorCount = 0;

									restartBluetoothAdapter();
								} else {
									if (errorCount > 2) {
										if(restart) {
											if (logger != null && logger.isLoggable(Level.ALL))
												logger.info("[TYClient] >> " + logPrefix + "The card reader is paired but it is probably off. Stop trying to connect.");
											this.stopped = true;
											// Only sets the interrupt flag: the connect below
											// still runs once. If it fails, the one-second sleep
											// in the catch throws InterruptedException at once,
											// which ends run.
											interrupt();
											// no need to keep trying
										}
									}
								}
								// serviceUuid comes from the base class; a null socket is turned
								// into an IOException so it goes through the same close-and-retry
								// path as a failed connect.
								clientSocket = createSocketFromUuid(serviceUuid);
								if (clientSocket == null) {
									throw new IOException("Error during socket initialization.");
								}
								// Blocks until connected or throws; success clears both failure
								// counters, so a later failure streak starts from the beginning.
								clientSocket.connect();
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> " + logPrefix
											+ "Connection established in active mode");
								connected = true;
								errorCount = 0;
								restart = false;
							} else {
								serverSocket = BluetoothAdapter.getDefaultAdapter()
										.listenUsingRfcommWithServiceRecord("PostMate Simulator", serviceUuid);
								// Accept client connection
								clientSocket = serverSocket.accept();
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> " + logPrefix
											+ "Connection established in passive mode");
								connected = true;
							}
						}

						// Also reached when the socket already existed, in which case the streams
						// and helper threads are replaced.
						if (clientSocket != null) {
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + logPrefix + "Socket is not null, create communication threads");
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + logPrefix + "Getting streams...");
							outputStream = clientSocket.getOutputStream();
							inputStream = clientSocket.getInputStream();
							// Old helper threads are interrupted before new ones are created over
							// the new streams.
							if (readThread != null)
								readThread.interrupt();
							if (writeThread != null)
								writeThread.interrupt();
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + logPrefix + "Creating threads...");
							readThread = new MessageReader(this, logger);
							writeThread = new MessageWriter(this, logger);

							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + logPrefix + "Starting threads...");
							readThread.start();
							writeThread.start();

							// sendMessage sets sendPending and waits on this object's monitor when
							// there is no writer; notifying under that same monitor wakes it only
							// after the new writer has started.
							if (sendPending) {
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info(
											"[TYClient] >> " + logPrefix + "sendMessageWaiting => send message...");
								sendPending = false;
								synchronized (this) {
									notify();
								}
							}
						}

						Frame message;

						// the inner loop to read messages
						while (!isInterrupted()) {
							try {
								// A null frame means the stream has been closed.
								message = readThread.readMessage2();
								if (message == null) {
									if (logger != null && logger.isLoggable(Level.ALL))
										logger.info("[TYClient] >> " + logPrefix
												+ "Null message, stream has been closed.");
									// close nulls clientSocket, so after the pause the outer loop
									// builds a fresh connection instead of reusing the old socket.
									close();
									Thread.sleep(1000);
									break; // leave inner loop to reconnect
								} else {
									handleReceived(message);
								}
							} catch (IOException e) {
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> " + e.getMessage());
								e.printStackTrace();
								close();
								break; // leave inner loop to reconnect
							}

						}
						// loop again to open a new connection
						continue;

					} catch (IOException e) {
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + logPrefix
									+ "Can't open socket connection : " + e.getMessage());
						close();
						// wait a little before retrying
						Thread.sleep(1000);
					}
				}
				// Reached when the thread is interrupted or the adapter is restarting.
				close();
		} catch (InterruptedException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> InterruptedException - Thread interrupted");
			close();	    	
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> Exception - " + e.getMessage());
			e.printStackTrace();
			close();	    	
		}

		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + logPrefix + "**************** RUN END ***********************");

	}

}
