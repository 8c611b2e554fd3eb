/*
 * Robolectric tests that build the settings activity and drive its preferences by calling their
 * click listeners and pressing dialog buttons. Each test then checks the outcome in the default
 * shared preferences, the latest toast or the device catalogue. Every click or button press runs
 * the main looper until it is idle, so dialogs and posted work exist before the assertions read
 * them. The router tests lean on TestLan, either to store a router in the preferences or to start
 * one on the network.
 */
package com.vallarix.knxwiz.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.vallarix.knxwiz.MainActivity;
import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.TestLan;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import knxrouter.KNXIPRouter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The listener is called directly instead of clicking a view, so the preference must have an
     * OnPreferenceClickListener set or this throws NullPointerException.
     */
    private static void click(PreferencesActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on whichever dialog was shown last, so it must directly follow the click that opens the
     * confirmation to be answered.
     */
    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheRouterAddressAndPortInTheirSummaries() {
        TestLan.setRouter(context);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // The summary is a label followed by the stored value, here the address and port that
        // TestLan.setRouter left in the preferences.
        assertEquals("Address: 10.254.0.1", settings.findPreference("knxRouterIP").getSummary().toString());
        assertEquals("Port: 3671", settings.findPreference("knxRouterPort").getSummary().toString());
    }

    @Test
    public void paidOptionsShowTheUpgradeAlertInTheFreeVersion() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // Each alert is dismissed before the next key is clicked, so only one dialog is open at a
        // time and the title check reads the dialog that this key opened.
        for (String key : new String[] { "cleanMainScreen", "pinSetNumber", "connectFromInternet" }) {
            click(settings, key);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.dialog_upgrade_preferences_title), shadowOf(alert).getTitle().toString());
            alert.dismiss();
        }
        // The upgrade alert must leave the options unchanged: the flag keeps its false default and
        // no PIN is stored.
        assertFalse(prefs.getBoolean("cleanMainScreen", false));
        assertFalse(prefs.contains("pinNumber"));
    }

    @Test
    public void routerSearchFindsTheRouterAndStoresItsAddressAndPort() throws Exception {
        KNXIPRouter router = TestLan.startRouter();
        try {
            // The flag is set before the activity is built and cleared in finally, together with
            // closing the router, so later tests start without either.
            MainActivity.isActivityRunning = true;
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

            click(settings, "knxRouterSearch");
            // The search answers from another thread, so the test idles until the dialog titled
            // with the second search title is showing; pressing its positive button then stores
            // the router that was found.
            TestLan.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && context.getString(R.string.prefs_activity_routerSearch_title2).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            clickPositive();

            // The found router's address and port are both stored as strings.
            assertEquals(TestLan.ROUTER_IP, prefs.getString("knxRouterIP", null));
            assertEquals("3671", prefs.getString("knxRouterPort", null));
        } finally {
            MainActivity.isActivityRunning = false;
            router.close();
        }
    }

    @Test
    public void clearAllDataEmptiesTheCatalogue() throws Exception {
        // The catalogue is filled with one device and one scene before the activity is built, so
        // the clear has something to remove.
        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        catalogue.addScene(new KNXScene("Movie", "5.010", "2/1/1", 7));
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // The clear needs the confirmation: the click only opens the dialog, and pressing positive
        // carries out the clear, which the success toast then shows.
        click(settings, "devicesClearDB");
        clickPositive();

        assertEquals(context.getString(R.string.prefs_activity_clearDev_endSuccess), ShadowToast.getTextOfLatestToast());
        // buildFromTables must succeed before the lists are read, so empty lists come from the
        // catalogue after the clear and not from a failed load.
        assertTrue(catalogue.buildFromTables(false));
        assertTrue(catalogue.getAllDevices().isEmpty());
        assertTrue(catalogue.getAllScenes().isEmpty());
        catalogue.close();
    }
}
