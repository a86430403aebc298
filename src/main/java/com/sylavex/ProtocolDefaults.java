package com.sylavex;

/**
 * Defaults of the card reader link.
 */
final class ProtocolDefaults {

	/** Normal acknowledgement: valid frames are ACKed and queued. */
	static final int DEFAULT_ACK_MODE = 1;

	private ProtocolDefaults() {
	}
}
