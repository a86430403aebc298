package com.sylavex;

import java.nio.charset.StandardCharsets;

/**
 * Builds request frames: STX, the command code as two decimal ASCII digits, ETX, LRC. Command 1
 * is GetInformation, answered by command 15 carrying the reader's serial number (see FrameParser).
 */
public final class FrameFactory {

	private FrameFactory() {
	}

	public static Frame create(int commandCode) {
		byte[] code = String.format("%02d", commandCode).getBytes(StandardCharsets.US_ASCII);
		byte[] raw = new byte[code.length + 3];
		raw[0] = TerminalApiConstants.ASCII_STX;
		System.arraycopy(code, 0, raw, 1, code.length);
		raw[raw.length - 2] = TerminalApiConstants.ASCII_ETX;
		raw[raw.length - 1] = Frame.lrc(raw, 1, raw.length - 1);
		return new Frame(raw);
	}
}
