package com.sylavex;

/**
 * Case number of each acknowledgement mode, indexed by mode - 1: mode 1 acknowledges normally,
 * 2 always NACKs, 3 answers a bad frame, 4 does not answer, 5 NACKs twice then ACKs.
 */
final class AckModeSwitchMap {

	static final int[] mapping = { 0, 1, 2, 3, 4 };

	private AckModeSwitchMap() {
	}
}
