/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo, and every getter
 * returns a constant. Identity, version, publisher and the runtime flags can change only by
 * editing the literals here.
 */
package com.sylavex.mposapp.jdc2;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class MposJdcAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	/**
	 * The application passed in is neither stored nor read, so instances carry no state.
	 */
	public MposJdcAppInfo(TiApplication app)
	{
	}

	@Override
	public String getId() {
		return "com.sylavex.mposapp.jdc2";
	}

	@Override
	public String getName() {
		return "MPOS Example";
	}

	@Override
	public String getVersion() {
		return "2.0.5.7";
	}

	@Override
	public String getPublisher() {
		return "Example Publisher"; 
	}

	@Override
	public String getUrl() {
		return "http://www.publisher.example"; 
	}

	@Override
	public String getCopyright() {
		return "2015-19 by Example Vendor";
	}

	@Override
	public String getDescription() {
		return "undefined";
	}

	@Override
	public String getIcon() {
		return "appicon.png";
	}

	@Override
	public boolean isAnalyticsEnabled() {
		// Boolean.parseBoolean of this literal yields false, so analytics are reported as
		// disabled.
		return Boolean.parseBoolean("false");
	}

	@Override
	public String getGUID() {
		return "00000000-0000-0000-0000-000000000000";
	}

	@Override
	public boolean isFullscreen() {
		// The same literal parse yields false, so fullscreen is reported as off.
		return Boolean.parseBoolean("false");
	}

	@Override
	public String getBuildType() {
		return "";
	}

	@Override
	public String getDeployType() {
		return "production";
	}
}
