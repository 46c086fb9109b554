// Stand-in for the test tool that loads this plug-in (the host): its install options, read from
// the system property of the same name; null when unset.
package com.rational.test.ft.services;

public class FtInstallOptions {
	public static String getOption(String name) {
		return System.getProperty(name);
	}
}
