/*
 * Wraps the executor default thread factory so that each thread it creates gets the daemon flag
 * passed to the constructor.
 */
package com.talveno.mobilize.jte.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
	private ThreadFactory deafultThreadFactory = Executors.defaultThreadFactory();
	private boolean isDaemon = false;
	
	public DaemonThreadFactory(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread t = deafultThreadFactory.newThread(r);
		// A null thread from the wrapped factory is returned as is, without setting the flag.
		if (t!=null) 
			t.setDaemon(isDaemon);
		return t;
	}

}
