// Stand-in for the Titanium SDK (org.appcelerator.kroll.KrollProxy): the Java side of a JS object. Titanium hands
// fired events to the JS listeners; here they go to the host's part (example, tests) set with setEventListener.
package org.appcelerator.kroll;

public class KrollProxy {
	/** The host's part: receives every event fired on this proxy, on the thread that fires it. */
	public interface EventListener {
		void onEvent(KrollProxy source, String event, Object data);
	}

	private volatile EventListener eventListener;

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/** Returns whether a listener took the event. */
	public boolean fireEvent(String event, Object data) {
		EventListener listener = eventListener;
		if (listener == null) {
			return false;
		}
		listener.onEvent(this, event, data);
		return true;
	}
}
