package com.sylavex.mpos.controller;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.standalone.controller.StandAloneClient;

import java.util.logging.Logger;

/**
 * mPOS client of the Titanium module: the standalone NepWeb client, with the module's login policy
 * (silent mode, update activated) applied to each login it queues.
 */
public class MPosClient extends StandAloneClient {
	private final boolean silentMode;
	private final boolean updateActivated;

	public MPosClient(UICallback callback, Logger logger, boolean debug, Context context, boolean silentMode, boolean updateActivated) {
		super(callback, logger, debug, context);
		this.silentMode = silentMode;
		this.updateActivated = updateActivated;
	}

	@Override
	public synchronized void login(LoginRequest request) {
		request.setSilentMode(silentMode);
		request.setUpdateActivated(updateActivated);
		super.login(request);
	}
}
