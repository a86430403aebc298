package com.sylavex;

/**
 * Control bytes of the card reader frames.
 */
public final class TerminalApiConstants {

	public static final byte ASCII_STX = 0x02;
	public static final byte ASCII_ETX = 0x03;
	public static final byte ASCII_EOT = 0x04;
	public static final byte ASCII_ACK = 0x06;
	public static final byte ASCII_NAK = 0x15;

	private TerminalApiConstants() {
	}
}
