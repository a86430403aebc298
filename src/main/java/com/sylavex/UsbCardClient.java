package com.sylavex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * USB transport for MessageReader and MessageWriter. run() opens and claims the device, starts
 * both threads and passes each received frame to handleReceived. After the stream closes it
 * reconnects.
 */
public final class UsbCardClient extends AbstractMessageThread implements ByteTransport {
	
	private static String LOG_PREFIX = "[USB THREAD] ";
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;

	/**
     * Constructor.
     */
    public UsbCardClient(String deviceName, UsbDevice device, UsbManager usbManager, Logger logger, boolean serialFilter) {
    	super(logger, true);
    	this.device = device;
    	this.usbManager = usbManager;
    }

    @Override
    public final int readBytes(byte[] buffer) {
    	// Returns the byte count, or a negative value on timeout or error; MessageReader ignores
    	// counts below 1. The 500 ms timeout bounds how long the read thread takes to notice an
    	// interrupt.
    	return connection.bulkTransfer(readEndpoint, buffer, buffer.length, 500);
	}
    
    /**
     * Close the communication channel.
     */
    @Override
    public final synchronized void close() {
    	// Threads are interrupted before the connection is closed. The read thread leaves its loop
    	// once its current bulkTransfer returns.
    	if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + LOG_PREFIX + "Closing Connections...");
    	// Properly close Threads
        
        if(readThread!=null && readThread.isAlive()) {
        	if(logger!=null && logger.isLoggable(Level.ALL))
    			logger.info("[TYClient] >> " + LOG_PREFIX + "Closing read thread...");
        	readThread.interrupt();
        	readThread = null;
        }
        if(writeThread!=null && writeThread.isAlive()) {
        	if(logger!=null && logger.isLoggable(Level.ALL))
    			logger.info("[TYClient] >> " + LOG_PREFIX + "Closing write thread...");
        	writeThread.interrupt();
        	writeThread = null;
        }
        // Close connection
        if(connection != null) {
	        connection.close();
	        connection = null;
        }
    }

	@Override
	public final void writeBytes(byte[] buffer) {
		connection.bulkTransfer(writeEndpoint, buffer, buffer.length, 500); // Bulk write data
	}

	/**
     * Opens the USB connection, starts the reader and writer threads and handles the received
     * messages until the thread is interrupted.
     */
    @Override
    public final void run() {
    	if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[USBClient] >> " + LOG_PREFIX + "**************** RUN START ***********************");
    	stopped = false;
    	connected = false;
       	try {
           	while (!isInterrupted()) {
           		// open the connection if needed
           		if(connection == null) {
           			connected = false;
           			stopped = false;
           			connection = usbManager.openDevice(device);
           			if(connection != null) {
           				// Get the read / write interface
               			UsbInterface usbInterface = null;
               			readEndpoint = null;
           	            writeEndpoint = null;
               			// Only variant one and variant two get endpoints, and their endpoint order
               			// differs. Variant one writes on endpoint 0 of interface 1; variant two
               			// reads on endpoint 0 of interface 3. Any other device leaves both null
               			// and the thread stops.
               			if(UsbDeviceFilter.isVariantOne(device) && device.getInterfaceCount() > 1) {
               				usbInterface = device.getInterface(1);
               				if(usbInterface.getEndpointCount() > 1) {
               					writeEndpoint = usbInterface.getEndpoint(0);
               		            readEndpoint = usbInterface.getEndpoint(1);
               				}
               			} else if(UsbDeviceFilter.isVariantTwo(device) && device.getInterfaceCount() > 3) {
               				usbInterface = device.getInterface(3);
               				if(usbInterface.getEndpointCount() > 1) {
               					readEndpoint = usbInterface.getEndpoint(0);
               		            writeEndpoint = usbInterface.getEndpoint(1);
               				}
               			}
               			// Claim the interface before starting the threads
               			if(readEndpoint != null && writeEndpoint != null) {
	                		// force is true, so a kernel driver bound to the interface is detached
	                		// first.
	                		if(connection.claimInterface(usbInterface, true)) {
	                			connected = true;
		                		String deviceName = device.getDeviceName();
				            	if(logger!=null && logger.isLoggable(Level.ALL))
				        			logger.info("[USBClient] >> " + LOG_PREFIX + "Device name = " + deviceName);

				            	// Create communication threads and associate them to the transport
				            	if(logger!=null && logger.isLoggable(Level.ALL))
				        			logger.info("[USBClient] >> " + LOG_PREFIX + "Create communication threads");
				            	// Threads from an earlier connection are interrupted before being
				            	// replaced.
				            	if(readThread!=null)
				            		readThread.interrupt();
				            	if(writeThread!=null)
				            		writeThread.interrupt();
				            	if(logger!=null && logger.isLoggable(Level.ALL))
				        			logger.info("[USBClient] >> " + LOG_PREFIX + "Creating threads...");
				            	readThread = new MessageReader(this, logger);
		            			writeThread = new MessageWriter(this, logger);
		            			if(logger!=null && logger.isLoggable(Level.ALL))
				        			logger.info("[USBClient] >> " + LOG_PREFIX + "Starting threads...");
				            	readThread.start();
				            	writeThread.start();
				            	// If a message has been attempted to be sent before the thread started, then we must send it now
				            	if(this.sendPending) {
				            		if(logger!=null && logger.isLoggable(Level.ALL))
				            			logger.info("[USBClient] >> " + LOG_PREFIX + "sendMessageWaiting => send message...");
				            		sendPending = false;
				            		// notify needs this object's monitor and wakes one thread
				            		// waiting on this client.
				            		synchronized(this) {
				            			this.notify();
				            		}
				            	}
	                		}
               			}
           			}
           			// Without a claimed interface the thread interrupts itself, which skips the
           			// message loop and ends run().
           			stopped = true;
           			if(!connected) {
           				// Stop the thread as we cannot connect
           				interrupt();
           			}
                }
           		// Handle messages while Thread has not been interrupted
           		while (!isInterrupted()) {
                	try {
                		// Try to read a message from the reader thread
            			Frame request = readThread.readMessage2();
            			// If no exception then the stream has not been closed and we have read a message
        				if(request != null) {
                    		// Request is a full message or a ACK/NACK, call the handler
                    		handleReceived(request);
                    	} else {
                    		// We've got a null message => stream has maybe been closed
                    		if(logger!=null && logger.isLoggable(Level.ALL))
        	        			logger.info("[USBClient] >> " + LOG_PREFIX + "Null message, stream has been closed.");
                    		// Close connection and try to make a new one
                        	close();
                        	// Sleep for 1sec after the close
                        	Thread.sleep(1000);
                        	// Leaving the inner loop with connection null makes the outer loop
                        	// reopen the device one second after closing.
                        	break;
            			}
                	} catch(IOException e) {
                		if(logger!=null && logger.isLoggable(Level.ALL))
                			logger.info("[USBClient] >> " + e.getMessage());
                		e.printStackTrace();
                		// An IOException means the connection has to be closed
                    	close();
                    	// close() sets connection to null, so the outer loop reconnects at once.
                    	break;
                	}
                }
           	}
           	close();
       	} catch(InterruptedException e) {
     		// In that case we've interrupted the thread for a given purpose
         	if(logger!=null && logger.isLoggable(Level.ALL))
    			logger.info("[USBClient] >> InterruptedException - Thread interrupted");
         	// We just have to close communication and stop
     		close();
     	}
       	if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[USBClient] >> " + LOG_PREFIX + "**************** RUN END ***********************");
    }

}
