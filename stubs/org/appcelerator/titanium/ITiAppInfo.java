// Stand-in for the Titanium SDK (org.appcelerator.titanium.ITiAppInfo): the app's metadata, as the app's
// generated info class gives it.
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getId();
	String getName();
	String getVersion();
	String getPublisher();
	String getUrl();
	String getCopyright();
	String getDescription();
	String getIcon();
	boolean isAnalyticsEnabled();
	String getGUID();
	boolean isFullscreen();
	String getDeployType();
	String getBuildType();
}
