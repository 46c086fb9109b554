// Stand-in for the test tool that loads this plug-in (the host): its debug log.
// Off unless -Dft.debug=true; writes to standard error.
package com.rational.test.ft.util;

public class FtDebug {
	public static boolean DEBUG = Boolean.getBoolean("ft.debug");
	private final String name;

	public FtDebug(String name) {
		this.name = name;
	}

	public void debug(String message) {
		System.err.println(name + ": " + message);
	}

	public void error(String message) {
		System.err.println(name + ": ERROR: " + message);
	}
}
