package com.vallarix.knxwiz.common;

/**
 * Build switches and the limits of the products owned. The PRODS_ values start at the free
 * version's and are set by Iab.setProds.
 */
public class Constants {

	// release build: never on, so no purchase check can be passed through it
	public static final boolean DEBUG_MODE = false;

	// Common.log shows the messages of this level and below
	public static final int DEBUG_LEVEL = 3;

	// what the owned products allow
	public static int PRODS_LIMIT_DEVICES = 10;
	public static int PRODS_LIMIT_SCENES = 2;
	public static boolean PRODS_IMPORT_EXPORT_FILE = false;
}
