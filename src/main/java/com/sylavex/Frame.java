package com.sylavex;

import java.util.Arrays;

/**
 * A card reader frame: STX, payload, ETX and an LRC byte (XOR of the bytes after STX up to and
 * including ETX), or a single control byte (ACK, NAK, EOT). Two frames are equal when their bytes
 * are.
 */
public final class Frame {

	public static final Frame ACK = new Frame(new byte[] { TerminalApiConstants.ASCII_ACK });

	public static final Frame NACK = new Frame(new byte[] { TerminalApiConstants.ASCII_NAK });

	public final byte[] data;

	private final boolean valid;

	/**
	 * A frame as read from the link; its validity is checked from its bytes.
	 */
	public Frame(byte[] raw) {
		this.data = raw;
		this.valid = raw.length == 1 || (raw.length > 2 && raw[0] == TerminalApiConstants.ASCII_STX
				&& raw[raw.length - 2] == TerminalApiConstants.ASCII_ETX && raw[raw.length - 1] == lrc(raw, 1, raw.length - 1));
	}

	/**
	 * A frame built as given, flagged valid or not, whatever its bytes.
	 */
	public Frame(boolean valid, int[] bytes) {
		this.data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			this.data[i] = (byte) bytes[i];
		}
		this.valid = valid;
	}

	/** XOR of raw[from..to). */
	static byte lrc(byte[] raw, int from, int to) {
		byte lrc = 0;
		for (int i = from; i < to; i++) {
			lrc ^= raw[i];
		}
		return lrc;
	}

	public int length() {
		return data.length;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Frame && Arrays.equals(data, ((Frame) other).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
