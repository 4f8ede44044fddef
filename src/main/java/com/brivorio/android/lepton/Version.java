/*
 * Holds a version string and a flag set when it starts with "1".
 */
package com.brivorio.android.lepton;

public class Version {
	public static String VERSION = "16.16.5";
    public static boolean VERSION_10_OR_Later =  VERSION.startsWith("1");
}
