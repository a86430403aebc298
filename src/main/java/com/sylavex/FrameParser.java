package com.sylavex;

import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of a data frame laid out as FrameFactory writes it: STX, two-digit command
 * code, data, ETX, LRC.
 */
public final class FrameParser {

	private FrameParser() {
	}

	public static String getCommandCode(Frame frame) {
		return new String(frame.data, 1, 2, StandardCharsets.US_ASCII);
	}

	/**
	 * The data of a GetInformation answer; throws IllegalArgumentException when there is none.
	 */
	public static String getSerialNumber(Frame frame) {
		if (frame.length() <= 5) {
			throw new IllegalArgumentException("no serial number in frame");
		}
		return new String(frame.data, 3, frame.length() - 5, StandardCharsets.US_ASCII);
	}
}
