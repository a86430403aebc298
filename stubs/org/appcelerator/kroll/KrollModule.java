// Stand-in for the Titanium SDK (org.appcelerator.kroll.KrollModule): the proxy a native module extends.
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {
	public KrollModule() {
	}
}
