package com.sylavex;

/**
 * Mutable int that NspProtocol passes to its block readers to get values back (message length,
 * block count, block size).
 */
final class FrameState {

	int value;

	FrameState(NspProtocol owner, int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
