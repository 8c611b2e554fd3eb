/*
 * Robolectric tests of the paid-upgrade rules: the upgrades screen's product rows and an unpaid
 * purchase, the values Constants reports after TestBilling.own, the alerts at the free device and
 * scene limits, and the home-screen options that an owned product turns on. The tests share the
 * application context and its default shared preferences with the activities they build, so a
 * value committed to prefs here is the one MainActivity and Iab read. Tests that need stored
 * devices or scenes open KNXStructuredHandler, add rows and close it before building the screen
 * that lists them.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Constants;
import com.vallarix.knxwiz.common.Iab;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.common.PreferencesDevicesManualMngmntActivity;
import com.vallarix.knxwiz.common.PreferencesScenesManualMngmntActivity;
import com.vallarix.knxwiz.iab.TestBilling;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    /**
     * The Robolectric application; the catalogue, the preferences and every activity built below
     * all hang off it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Iab.ownsProds and Iab.checkProdOwned take this store, and the last test writes the
     * home-screen options into it before building MainActivity.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Runs after every test so that products marked by TestBilling.own in one test do not shape
     * the Constants values another test checks.
     */
    @After
    public void unpay() {
        TestBilling.reset();
    }

    @Test
    public void upgradesScreenListsTheProductsAndBuyingOneAnswersUnpaid() {
        IabManagementActivity upgrades = Robolectric.buildActivity(IabManagementActivity.class).setup().get();
        // Runs work that setup posted to the main looper before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = upgrades.getListView();
        assertEquals(Iab.ALL_PRODUCTS.size(), list.getAdapter().getCount());
        // A null convertView makes the adapter build a new row for position 4, the fifth product;
        // text1 must hold the fifth entry of iabProds_names and text2 the default price string.
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(context.getResources().getStringArray(R.array.iabProds_names)[4], ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(context.getString(R.string.iabProds_prices_default), ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // Position and row id are both 4, so the click lands on the same product whose row was
        // checked above.
        list.performItemClick(row, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        // With nothing owned, the purchase ends in the error toast and the free values stay: 10
        // devices and file import/export off.
        assertEquals(context.getString(R.string.toast_iab_errorContactingGooglePlay), ShadowToast.getTextOfLatestToast());
        assertFalse(Iab.ownsProds(prefs));
        assertEquals(10, Constants.PRODS_LIMIT_DEVICES);
        assertFalse(Constants.PRODS_IMPORT_EXPORT_FILE);
    }

    @Test
    public void ownedProductsUnlockTheirLimits() {
        // Two products marked at once, so the asserts below show that their effects combine.
        TestBilling.own(Iab.PACK_L2, Iab.FILE_IMPORT);

        // 60 devices, 10 scenes and file import/export on after these two products, yet FULL_PACK
        // still reads as not owned, so owning some products does not count as owning the full
        // pack.
        assertEquals(60, Constants.PRODS_LIMIT_DEVICES);
        assertEquals(10, Constants.PRODS_LIMIT_SCENES);
        assertTrue(Constants.PRODS_IMPORT_EXPORT_FILE);
        assertFalse(Iab.checkProdOwned(prefs, Iab.FULL_PACK));
    }

    @Test
    public void theFreeLimitsOfDevicesAndScenesShowTheUpgradeAlert() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        // Ten devices, light0 to light9, bring the catalogue to the 10-device free value asserted
        // in the first test.
        for (int i = 0; i < 10; i++) {
            catalogue.addDevice(new KNXDevice("light" + i, "Floor 0", "Kitchen", "Light", 1, 0));
        }
        // Two scenes reach the scene limit, which the alert message below quotes as 2.
        catalogue.addScene(new KNXScene("Movie", "5.010", "2/1/1", 7));
        catalogue.addScene(new KNXScene("Dinner", "5.010", "2/1/1", 8));
        catalogue.close();

        PreferencesDevicesManualMngmntActivity devices = Robolectric.buildActivity(PreferencesDevicesManualMngmntActivity.class).setup().get();
        devices.findViewById(R.id.buttonAddNew).performClick();
        assertEquals(context.getString(R.string.dialog_upgrade_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity started, so the add button showed the alert instead of opening the detail
        // form.
        assertNull(shadowOf(devices).getNextStartedActivity());

        PreferencesScenesManualMngmntActivity scenes = Robolectric.buildActivity(PreferencesScenesManualMngmntActivity.class).setup().get();
        scenes.findViewById(R.id.buttonAddNew).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(current limit is '2')"));
    }

    @Test
    public void withAProductOwnedTheHomeOptionsLaunchTheStartupScreenCleanTheHomeScreenAndUseLargeIcons() throws Exception {
        TestBilling.own(Iab.PACK_L1);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // With PACK_L1 owned, the cleanMainScreen preference carries no click listener.
        assertNull(settings.findPreference("cleanMainScreen").getOnPreferenceClickListener());
        // The what's-new key is the prefix plus the current app_version string, so only this
        // version's flag is set to false.
        prefs.edit().putString("startupScreen", "Scenes").putBoolean("cleanMainScreen", true).putBoolean("useLargeIcons", true)
                .putBoolean("showWhatsNewOnStartup_v" + context.getString(R.string.app_version), false).commit();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // startupScreen set to "Scenes" makes the home screen start ScenesNavigationActivity at
        // once.
        assertEquals(ScenesNavigationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // cleanMainScreen hides the upgrades, help and feedback buttons, while the all-devices
        // button stays visible.
        assertEquals(View.GONE, home.findViewById(R.id.buttonHomeIabProds).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.buttonHomeGetHelp).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.buttonHomeFeedback).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonHomeAllDev).getVisibility());

        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        long id = catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        // One action for the light: function 1, DPT 1.001, write address 1/1/1, no read address.
        catalogue.addAction(new KNXAction(id, 1, "1.001", "1/1/1", null));
        catalogue.close();
        DevicesNavigationActivity devices = Robolectric.buildActivity(DevicesNavigationActivity.class,
                new Intent(context, DevicesNavigationActivity.class).putExtra("workMode", 10)).setup().get();
        // Builds group 0, child 1 with no convertView or parent; its second child is an ImageView,
        // and with useLargeIcons set its drawable must be the large yellow resource.
        ViewGroup row = (ViewGroup) devices.getExpandableListView().getExpandableListAdapter().getChildView(0, 1, false, null, null);
        assertEquals(R.drawable.device_action_color_yellow_large, shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }
}
