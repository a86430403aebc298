// Stand-in for the Titanium SDK (org.appcelerator.titanium.TiRootActivity): the app's launch activity; on
// creation it becomes the app's root activity.
package org.appcelerator.titanium;

import android.app.Activity;
import android.os.Bundle;

public class TiRootActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TiApplication.rootActivity = this;
	}
}
