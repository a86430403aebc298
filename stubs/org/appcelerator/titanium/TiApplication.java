// Stand-in for the Titanium SDK (org.appcelerator.titanium.TiApplication): the Titanium app; it knows the
// app's root activity once a TiRootActivity has started.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;

public class TiApplication extends Application {
	static volatile Activity rootActivity;

	/** The root activity, or null before any TiRootActivity was created. */
	public static Activity getAppRootOrCurrentActivity() {
		return rootActivity;
	}
}
