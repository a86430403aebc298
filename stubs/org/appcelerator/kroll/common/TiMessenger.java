// Stand-in for the Titanium SDK (org.appcelerator.kroll.common.TiMessenger): posts tasks to the runtime thread,
// the one thread on which Titanium runs JS; here a single thread that runs the posted tasks in order.
package org.appcelerator.kroll.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TiMessenger {
	private static final ExecutorService runtime = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "KrollRuntimeThread");
		thread.setDaemon(true);
		return thread;
	});

	public static void postOnRuntime(Runnable task) {
		runtime.execute(task);
	}
}
