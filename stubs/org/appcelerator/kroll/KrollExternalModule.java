// Stand-in for the Titanium SDK (org.appcelerator.kroll.KrollExternalModule): implemented by a module's
// bootstrap class, which Titanium calls once to set up the module's native part.
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
