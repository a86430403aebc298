package com.sylavex;

import java.io.IOException;

/**
 * Byte stream of a card reader link, read by MessageReader and written by MessageWriter.
 */
public interface ByteTransport {

	/**
	 * Reads the bytes available into buffer; returns their count (0 or less when nothing came).
	 */
	int readBytes(byte[] buffer) throws IOException;

	void writeBytes(byte[] buffer) throws IOException;
}
