// Stand-in for the test tool that loads this plug-in (the host): where a plug-in is installed,
// read from the system property named after the plug-in's id.
package com.rational.test.ft.util;

public class PluginUtilities {
	public static String getPluginLocation(String pluginId, boolean unused) {
		return System.getProperty(pluginId);
	}
}
