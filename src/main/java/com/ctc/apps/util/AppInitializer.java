package com.ctc.apps.util;

/**
 * Start-up hook called once by the Application; nothing needs initialising yet.
 */
public class AppInitializer {

	public static void init() {
	}
}
