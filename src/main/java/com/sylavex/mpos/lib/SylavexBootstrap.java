package com.sylavex.mpos.lib;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Module bootstrap: delegates initialization to a native setup method
 * called from the {@link #bootstrap() bootstrap} method.
 */
public class SylavexBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap() {
		// All module setup happens in native code; this method only forwards the call.
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
