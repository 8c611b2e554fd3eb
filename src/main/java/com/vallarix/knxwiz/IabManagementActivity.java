/*
 * Shows the in-app products as a list whose rows give each product's name and either an owned
 * mark, its price or a default price text. onCreate first draws the list from the ownership stored
 * in preferences, then sets up billing and, once setup succeeds, queries the inventory. The shared
 * query listener keeps the inventory, stores ownership and product limits through Iab.updateProds,
 * and redraws the list. Tapping a product not yet owned starts its purchase; a successful purchase
 * runs the same query again, so the stored state and the list follow it.
 */
package com.vallarix.knxwiz;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.Iab;
import com.vallarix.knxwiz.iab.IabHelper;
import com.vallarix.knxwiz.iab.IabResult;
import com.vallarix.knxwiz.iab.Inventory;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The upgrades screen: lists the in-app products with their price and whether each is owned, and
 * starts the purchase of one that is not.
 */
public class IabManagementActivity extends ListActivity {

	private static final String TAG = "knxWiz - IabManagementActivity";

	private static final int PURCHASE_REQUEST_CODE = 10001;

	private Context context;
	private SharedPreferences sharedPrefs;
	private IabHelper iabHelper;
	// the last inventory the billing query gave; null until it answers
	private Inventory inventory;

	/**
	 * Used by both the first query and the one after a purchase; on failure the inventory field
	 * and the stored ownership stay as they were, so the list keeps its last state.
	 */
	private final IabHelper.QueryInventoryFinishedListener iabQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory queriedInventory) {
			if (result.isFailure()) {
				Common.log(1, TAG, "onQueryInventoryFinished: ERROR obtaining result - " + result.getMessage());
			} else {
				inventory = queriedInventory;
				Iab.updateProds(sharedPrefs, inventory);
				updateListView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.onepane_with_bar_iab_list);
		setTitle(R.string.button_homeIabProds);

		context = this;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Drawn before billing answers: inventory is still null, so rows not owned show the
		// default price text.
		updateListView();

		iabHelper = new IabHelper(this, Common.comprinhasImportante());
		// Setup answers asynchronously; if it fails no query is made and the list stays as drawn
		// from preferences.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					Common.log(1, TAG, "onCreate: billing setup failed - " + result.getMessage());
				} else {
					// The first argument true asks for the products' details along with the
					// purchases.
					iabHelper.queryInventoryAsync(true, Iab.ALL_PRODUCTS, iabQueryFinishedListener);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; its outcome comes back through onActivityResult.
		Common.launchPinCheck(context, sharedPrefs);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		iabHelper.dispose();
		BugSenseHandler.closeSession(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed pin check finishes the screen; super is still called with the same result.
		if (!Common.pinResultCheck(requestCode, resultCode, data, context)) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter is built on Iab.ALL_PRODUCTS, so a row's position is the index of its
		// product.
		String product = Iab.ALL_PRODUCTS.get(position);
		// An owned product starts no purchase.
		if (Iab.checkProdOwned(sharedPrefs, product)) {
			return;
		}
		iabHelper.launchPurchaseFlow(this, product, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result) {
				if (result.isFailure()) {
					Common.log(1, TAG, "onIabPurchaseFinished: purchase failed - " + result.getMessage());
					Common.longToast(context, R.string.toast_iab_errorContactingGooglePlay);
				} else {
					// the new purchase is in the inventory, which is stored and applied when it answers
					iabHelper.queryInventoryAsync(false, Iab.ALL_PRODUCTS, iabQueryFinishedListener);
				}
			}
		});
	}

	private void updateListView() {
		// Indexed by row position, so the array must list the names in the order of
		// Iab.ALL_PRODUCTS, e.g. names[3] labels FILE_IMPORT.
		final String[] names = getResources().getStringArray(R.array.iabProds_names);
		// Each call sets a new adapter, so every row is redrawn and reads ownership from
		// preferences again.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.aux_list_item_two_line, R.id.text1, Iab.ALL_PRODUCTS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				String product = getItem(position);
				// Null while no inventory has arrived or when the inventory gives no price for the
				// product.
				String price = (inventory == null) ? null : inventory.getPrice(product);
				((TextView) row.findViewById(R.id.text1)).setText(names[position]);
				((TextView) row.findViewById(R.id.text2)).setText(
						Iab.checkProdOwned(sharedPrefs, product) ? getString(R.string.iabProds_owned)
								: (price == null ? getString(R.string.iabProds_prices_default) : price));
				return row;
			}
		});
	}
}
