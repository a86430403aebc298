package com.sylavex;

/**
 * Acknowledgement frames sent to the card reader.
 */
public final class AckFactory {

	private AckFactory() {
	}

	public static Frame createAck() {
		return Frame.ACK;
	}
}
