package com.sylavex;

import java.util.Arrays;

/**
 * Hex rendering of the first len bytes of a buffer, for logs.
 */
public final class BufferFormatter {

	private BufferFormatter() {
	}

	public static String format(byte[] buffer, int len) {
		return ByteUtils.toHexString(Arrays.copyOf(buffer, len));
	}
}
