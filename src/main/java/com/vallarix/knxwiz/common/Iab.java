package com.vallarix.knxwiz.common;

import android.content.SharedPreferences;

import com.vallarix.knxwiz.iab.Inventory;

import java.util.Arrays;
import java.util.List;

/**
 * The in-app products: which ones are owned, kept in the default SharedPreferences under their
 * product id, and what they unlock, applied to Constants.
 */
public class Iab {
	private static final String TAG = "knxWiz - Iab";

	public static final String PACK_L1 = "com.vallarix.knxwiz.pack_l1";
	public static final String PACK_L2 = "com.vallarix.knxwiz.pack_l2";
	public static final String PACK_L3 = "com.vallarix.knxwiz.pack_l3";
	public static final String FILE_IMPORT = "com.vallarix.knxwiz.file_import";
	public static final String FULL_PACK = "com.vallarix.knxwiz.full_pack";

	// in the order of the upgrades screen
	public static final List<String> ALL_PRODUCTS = Arrays.asList(PACK_L1, PACK_L2, PACK_L3, FILE_IMPORT, FULL_PACK);

	// stores, for each product, whether the inventory holds its purchase (a null inventory holds none), then applies them
	public static void updateProds(SharedPreferences prefs, Inventory inventory) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String product : ALL_PRODUCTS) {
			editor.putBoolean(product, inventory != null && inventory.hasPurchase(product));
		}
		editor.commit();
		setProds(prefs);
	}

	// applies the stored products to the limits in Constants
	public static void setProds(SharedPreferences prefs) {
		int devices = 10, scenes = 2;
		if (checkProdOwned(prefs, PACK_L1)) { devices = 30; scenes = 5; }
		if (checkProdOwned(prefs, PACK_L2)) { devices = 60; scenes = 10; }
		if (checkProdOwned(prefs, PACK_L3)) { devices = 120; scenes = 20; }
		if (checkProdOwned(prefs, FULL_PACK)) { devices = Integer.MAX_VALUE; scenes = Integer.MAX_VALUE; }
		Constants.PRODS_LIMIT_DEVICES = devices;
		Constants.PRODS_LIMIT_SCENES = scenes;
		Constants.PRODS_IMPORT_EXPORT_FILE = checkProdOwned(prefs, FILE_IMPORT) || checkProdOwned(prefs, FULL_PACK);
		Common.log(5, TAG, "setProds: " + devices + " devices, " + scenes + " scenes, import/export " + Constants.PRODS_IMPORT_EXPORT_FILE);
	}

	// true when any product is owned
	public static boolean ownsProds(SharedPreferences prefs) {
		for (String product : ALL_PRODUCTS) {
			if (checkProdOwned(prefs, product)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkProdOwned(SharedPreferences prefs, String productId) {
		return prefs.getBoolean(productId, false);
	}
}
