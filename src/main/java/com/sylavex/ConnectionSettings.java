/*
 * Holds a connection's host and port, both as public String fields.
 */
package com.sylavex;

public final class ConnectionSettings {

	public String host;
	public String port;

	private AppContext session;

	public ConnectionSettings(final AppContext session) {
		
	}

}
