package com.sylavex;

import java.util.TimerTask;

/**
 * Timer B of MessageReader: drops a partial frame that was not completed in time.
 */
final class ReadTimeoutTask extends TimerTask {

	private final MessageReader reader;

	ReadTimeoutTask(MessageReader reader) {
		this.reader = reader;
	}

	@Override
	public void run() {
		reader.discardPartialMessage();
	}
}
