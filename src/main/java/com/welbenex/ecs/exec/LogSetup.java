package com.welbenex.ecs.exec;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger shared by the services. IS_LOGGING tells whether FINER messages are wanted, so that
 * callers can skip building them.
 */
public class LogSetup {

	public static final Logger LOGGER = Logger.getLogger("com.welbenex");

	public static final boolean IS_LOGGING = LOGGER.isLoggable(Level.FINER);
}
