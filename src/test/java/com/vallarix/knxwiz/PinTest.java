/*
 * Robolectric tests for setting, checking, removing and resetting a four-digit PIN across screens.
 * A caller starts PinManagementActivity for result. pinScreen rebuilds that screen from the
 * caller's pending intent, type fills its four digit fields, and deliver passes its result code
 * and intent back to the caller in place of the framework. The PIN travels between screens under
 * the "pinNumber" key in default shared preferences. Purchases granted through TestBilling are
 * reset after each test.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.common.Iab;
import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.iab.TestBilling;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXSQLiteHelper;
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
public class PinTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where the tests seed and check "pinNumber" and "knxRouterIP".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void unpay() {
        TestBilling.reset();
    }

    private static PinManagementActivity pinScreen(Activity caller) {
        // peek leaves the request pending, so deliver can consume it later. The caller must have
        // started an activity for result, or this throws a NullPointerException.
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PinManagementActivity.class, request).setup().get();
    }

    /**
     * Expects at least four characters and puts one into each digit field, in order from field 1
     * to field 4.
     */
    private static void type(PinManagementActivity pin, String digits) {
        int[] fields = { R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4 };
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.findViewById(fields[i])).setText(digits.substring(i, i + 1));
        }
    }

    private static void deliver(Activity caller, PinManagementActivity pin) {
        // getNextStartedActivityForResult consumes the pending request, so deliver must be called
        // only once per PIN screen.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    private static void click(PreferencesActivity settings, String key) {
        // The click listener is called directly, not through the preference list UI. A preference
        // without a listener throws here.
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void setAPinThenEveryScreenAsksForItAWrongOneIsRefusedThenRemoveIt() {
        // Ownership of PACK_L1 is granted before settings open, so the PIN options are exercised
        // with that pack owned.
        TestBilling.own(Iab.PACK_L1);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, "pinSetNumber");
        // Setting a PIN first asks for confirmation. Idling after the click lets the PIN screen be
        // started for result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PinManagementActivity pin = pinScreen(settings);
        // The same code is typed twice, as entry and then confirmation. The screen must be
        // finishing after the second entry.
        type(pin, "1234");
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        deliver(settings, pin);
        assertEquals(context.getString(R.string.prefs_activity_pinSet_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs.getString("pinNumber", ""));

        // The home screen is created and destroyed before scenes are opened. The scenes screen
        // must then ask for the stored PIN.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        ScenesNavigationActivity scenes = Robolectric.buildActivity(ScenesNavigationActivity.class).setup().get();
        pin = pinScreen(scenes);
        // A wrong code keeps the check screen open and shows the wrong-PIN toast. The right code
        // then finishes it, and scenes stays open.
        type(pin, "4321");
        assertFalse(pin.isFinishing());
        assertEquals(context.getString(R.string.toast_pin_errorChecking_wrong), ShadowToast.getTextOfLatestToast());
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        deliver(scenes, pin);
        assertFalse(scenes.isFinishing());

        // Removal opens the PIN screen without a confirmation dialog. After the current PIN is
        // entered, the key is gone from preferences.
        click(settings, "pinRemoveNumber");
        pin = pinScreen(settings);
        type(pin, "1234");
        deliver(settings, pin);
        assertEquals(context.getString(R.string.prefs_activity_pinRemove_success), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("pinNumber"));
    }

    @Test
    public void leavingThePinCheckClosesTheHomeScreen() {
        // The check flag is cleared before the PIN is stored, so the home screen starts a check
        // that pinScreen can pick up.
        Common.setPinUnchecked();
        prefs.edit().putString("pinNumber", "1234").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinManagementActivity pin = pinScreen(home);

        // Backing out of the check returns a result that makes the home screen finish.
        pin.onBackPressed();
        deliver(home, pin);

        assertTrue(home.isFinishing());
    }

    private PinManagementActivity forgetThePinOnTheCheckScreen() {
        // Opens the PIN screen directly in check mode, taps "forgot", confirms the dialog and
        // returns the still-live activity for inspection.
        Intent check = new Intent(context, PinManagementActivity.class).putExtra("workMode", PinManagementActivity.PIN_CHECK_MODE);
        PinManagementActivity pin = Robolectric.buildActivity(PinManagementActivity.class, check).setup().get();
        pin.findViewById(R.id.pinForgot).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return pin;
    }

    @Test
    public void forgotPinWipesTheDataAndTheRouterSettings() throws Exception {
        prefs.edit().putString("pinNumber", "1234").commit();
        // Router settings are stored first so the test can prove "knxRouterIP" is removed by the
        // reset.
        TestLan.setRouter(context);
        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        PinManagementActivity pin = forgetThePinOnTheCheckScreen();

        assertTrue(pin.isFinishing());
        assertTrue(shadowOf(pin).getResultIntent().getBooleanExtra("checkResult", false));
        assertFalse(prefs.contains("pinNumber"));
        assertFalse(prefs.contains("knxRouterIP"));
        // After the reset the catalogue must still reload from its tables and hold no devices.
        assertTrue(catalogue.buildFromTables(false));
        assertTrue(catalogue.getAllDevices().isEmpty());
        catalogue.close();
    }

    @Test
    public void forgotPinFailsTheCheckAndKeepsThePinWhenTheDataCannotBeCleared() {
        prefs.edit().putString("pinNumber", "1234").commit();
        // A directory at the database path makes clearing the data fail. The check then returns
        // false and the PIN is kept.
        context.getDatabasePath(KNXSQLiteHelper.DATABASE_NAME).mkdirs();
        PinManagementActivity pin = forgetThePinOnTheCheckScreen();

        assertTrue(pin.isFinishing());
        assertFalse(shadowOf(pin).getResultIntent().getBooleanExtra("checkResult", true));
        assertEquals("1234", prefs.getString("pinNumber", ""));
    }
}
