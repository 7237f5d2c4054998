package com.jalsazo.logging;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator for the logger bundle with DS as the main interface.  This is currently used to just log lifecycle events.
 * 
 */
public class Activator implements BundleActivator {

	Logger logger = LoggerFactory.getLogger(Activator.class);

	/**
	 * Static so getContext works without an instance; null before start and after stop.
	 */
	static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see BundleActivator#start(BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		// Logged at debug only, so nothing appears unless debug is enabled here.
		logger.debug("Logger started");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see BundleActivator#stop(BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

}
