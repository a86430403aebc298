package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class Ipv4Connection implements PhysicalInterface {


	//The EFT address will look like addr:port
	private String address = null;
	private String host = null;
	private int port = 0;
	//Connection timeout in milliseconds
	private static final int PORT = 3499;
	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private PushbackInputStream pushbackInputStream = null;


	/**
	 * \brief Try to reconnect to the server, waiting 1 second if it fails
	 * \return operation success or failure
	 */
	private int reconnect() {
		//Attempt reconnect
		int result = open2(address);
		if (result <= 0) {
			ByteUtils.sleep(1000);
		}
		return result;
	}

	/**
	 * \brief Close the connection to the device as well as all associated instances
	 * \return operation success or failure
	 */
	@Override
	public int close2() {
		this.outputStream = null;
		this.inputStream = null;
		this.pushbackInputStream = null;
		//Freeing our socket
		if (this.socket != null) {
			try {
				this.socket.close();
				SylavexLogger.sylavexLogger.severe("close() Client Socket closed...");
				this.socket = null;
			} catch (IOException e0) {
				SylavexLogger.sylavexLogger.severe("close() Socket close error :" + e0);
				this.socket = null;
				return -1;
			}

		}

		return 1;
	}

	/**
	 * \brief Open a connection to the Sylavex device
	 * \param eftAddress the IP address and port of the device
	 * \return operation success or failure, >0 for success
	 */
	@Override
	public int open2(String eftAddress) {
		int result = 1;
		SylavexLogger.sylavexLogger.info("IPV4Network::open() eftAddress " + eftAddress);
		address = eftAddress;

		//And close our current socket to open a new one
		close2();

		//We have a new address
		String[] values = eftAddress.split(":");
		if ((values != null) && (values.length == 2))
		{
			host = values[0];
			try {
				port = Integer.parseInt(values[1]);
			} catch (Exception e1) {
				SylavexLogger.sylavexLogger.severe("IPV4Network::open() " + e1);
				return -1;
			}

			{
				try {

					InetSocketAddress sockAddress = new InetSocketAddress(InetAddress.getByName(host), port);
					socket = new Socket();
					socket.connect(sockAddress, PORT);
					//Setting our streams
					{
						try {
							outputStream = this.socket.getOutputStream();
							inputStream = this.socket.getInputStream();
 
						} catch (IOException e2) 
						{
							SylavexLogger.sylavexLogger.severe("IPV4Network::open():" + e2);
							return -1;
						}

					}
					//Setting our timeout
					try {
						socket.setSoTimeout(100);
					} catch (SocketException e3) {
						SylavexLogger.sylavexLogger.severe("IPV4Network::open():" + e3);
						result = -1;
					}
				} catch (Exception e4) {
					SylavexLogger.sylavexLogger.severe("IPV4Network::open() " + e4);
					host = null;
					socket = null;
					port = 0;
					result = -1;
				}
			}

		} else {
			SylavexLogger.sylavexLogger.severe("IPV4Network::open() bad eftAddress " + eftAddress);
			result = -1;
		}
		return result;
	}

	/**
	 * \brief Send a data buffer to the Sylavex device
	 * \param buffer, the data to send
	 * \param len, the number of bytes to send
	 * \return the number of bytes sent, -1 on error
	 */
	@Override
	public int send2(byte[] buffer, int len) {
		int result = len;

		//Check if socket is open
		if (socket == null) {
			SylavexLogger.sylavexLogger.severe("send() socket closed");

			//Reconnect
			reconnect();
			if (socket == null) {
				return -1;
			}
		}

		//Check the input stream is still usable
		if (this.discard() < 0) {
			result = -1;
		} else {
			try {
				this.outputStream.write(buffer, 0, len);
				this.outputStream.flush();
			}  catch (IOException e0) {
				SylavexLogger.sylavexLogger.severe("send() Write error..." + e0);
				//close socket to force reconnect
				close2();
				return -1;
			}

			//Display it
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine(ByteUtils.dumpBuffer(1, buffer, 0, len));
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("send() bytes sent :" + len);
				}
			}
		}
		return result;
	}

	/**
	 * \brief Receive a data buffer from the Sylavex device
	 * \param buffer, the data received
	 * \return operation success or error, -1 on error,0 on nothing, or else number of bytes received
	 */
	@Override
	public int receive(byte[] buffer, int offset, int len, int msTimeout) {
		int result = -1;

		//Check if socket is open
		if (socket == null) {
			SylavexLogger.sylavexLogger.severe("recv() socket closed");
			//Reconnect
			reconnect();
			if (socket == null) {
				return result;
			}
		}

		long start = System.currentTimeMillis();
		{
			try {
				socket.setSoTimeout(msTimeout);
			} catch (SocketException e0) {
				SylavexLogger.sylavexLogger.severe("recv() Timeout Initialisation error :" + e0);
				//close socket to force reconnect
				close2();
				return result;
			}
		}
		//Read again while nothing came and the timeout has not elapsed
		do {
			try {
				result = this.inputStream.read(buffer, offset, len);

			} catch (SocketTimeoutException e1) {
				SylavexLogger.sylavexLogger.severe("recv() Read timeout" + e1);
				return 0;
			} catch (Exception e2) {
				SylavexLogger.sylavexLogger.severe("recv() Read error..." + e2);
				//close socket to force reconnect
				close2(); 
				return -1;
			}
		} while ((result == 0) && !ByteUtils.isElapsed(start, msTimeout));

		//Check our result
		if (result > 0) {
			//Display it
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine(ByteUtils.dumpBuffer(0, buffer, offset, result));
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("recv() bytes received :" + result);
				}
			}
		} else if (result == 0) {
			//Nothing received
			SylavexLogger.sylavexLogger.info("recv() nothing...");
		} else {
			SylavexLogger.sylavexLogger.severe("recv() error :" + result);
			//close socket to force reconnect
			close2();

		}

		//Returns our result
		return result;
	}

	/**
	 * \brief Check whether data is waiting on the input stream, without waiting
	 * \param msTimeout, not used
	 * \return true if data is available, false otherwise
	 */
	@Override
	public boolean isDataAvailable(int msTimeout) {
		boolean result = false;
		System.currentTimeMillis();
		try {
			if (this.inputStream.available() > 0) {
				result = true;
			}
		} catch (Exception e0) {
			SylavexLogger.sylavexLogger.severe("wait() available error..." + e0);
			//The connection was closed: try to reconnect
			if (this.inputStream == null) {
				reconnect();
			}
		}
		return result;
	}

	/**
	 * \brief Check that the input stream can still be queried
	 * \return 0 if the stream is usable, -1 otherwise
	 */
	@Override
	public int discard() {
		int result;
		try {
			this.inputStream.available();
			result = 0;
		} catch (Exception e0) {
			SylavexLogger.sylavexLogger.severe("trash() " + e0);
			result = -1;
		}
		return result;
	}

}
