/*
 * Robolectric tests of the home screen and of how several screens behave without stored router
 * settings, with a database path that cannot be opened, and with a connection-state broadcast
 * received early. They also check the intents behind the help and feedback buttons. Each test
 * builds fresh activities and checks results through Robolectric shadows: latest dialogs, started
 * intents and toasts. No router is started in this file.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.common.PreferencesDeviceDetailActivity;
import com.vallarix.knxwiz.common.PreferencesDevicesManualMngmntActivity;
import com.vallarix.knxwiz.common.PreferencesScenesManualMngmntActivity;
import com.vallarix.knxwiz.common.PreferencesWhatsNew;
import com.vallarix.knxwiz.knxlibrary.KNXSQLiteHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsItsButtonsWhatsNewAndOffersSettingsWithoutARouter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] { R.id.buttonHomeAllDev, R.id.buttonHomeScenes, R.id.buttonHomeWhatsOn, R.id.buttonHomeFav,
                R.id.buttonHomeIabProds, R.id.buttonHomeGetHelp, R.id.buttonHomeFeedback }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Two dialogs appear at startup: the latest plain Dialog is the what's-new one, and the
        // latest AlertDialog is the missing-connection prompt checked next.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreferencesWhatsNew);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.toast_prefs_noValidConnectionData_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the positive click so the activity start it triggers is
        // recorded before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensThatCannotOpenTheCatalogueShowTheErrorAndCloseWithoutACrash() {
        Context context = RuntimeEnvironment.getApplication();
        // A directory created where the database file belongs makes opening the catalogue fail, so
        // every screen below goes through its error path.
        context.getDatabasePath(KNXSQLiteHelper.DATABASE_NAME).mkdirs();

        // Each screen runs the full lifecycle through destroy, so a crash in error handling or in
        // teardown fails the test.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(ScenesNavigationActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(PreferencesDevicesManualMngmntActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(PreferencesScenesManualMngmntActivity.class).setup().pause().stop().destroy();
        Intent detail = new Intent(context, PreferencesDeviceDetailActivity.class).putExtra("deviceId", 1L);
        Robolectric.buildActivity(PreferencesDeviceDetailActivity.class, detail).setup().pause().stop().destroy();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        Robolectric.buildActivity(WidgetSingleDeviceConfiguration.class, configure).setup().pause().stop().destroy();
        // Only the devices screen is checked further. It must already be finishing after setup,
        // and its toast must be the critical-error text plus " (DevicesNavigationActivity: 100)".
        ActivityController<DevicesNavigationActivity> devices = Robolectric.buildActivity(DevicesNavigationActivity.class).setup();
        assertTrue(devices.get().isFinishing());
        devices.pause().stop().destroy();
        assertEquals(context.getString(R.string.toast_general_criticalError) + " (DevicesNavigationActivity: 100)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectionStateThatArrivesBeforeTheMenuIsIgnored() {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, ScenesNavigationActivity.class, DevicesNavigationActivity.class)) {
            // The lifecycle stops at resume instead of setup(), which would also make the activity
            // visible. The "closed" conn_state broadcast is then drained. The test passes if
            // nothing throws.
            Robolectric.buildActivity(screen).create().start().resume();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.vallarix.knxwiz.knxcommservice").putExtra("conn_state", "closed"));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getHelpAndFeedbackHandOnTheirIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consumes any activity started during setup, so the next calls return only the intents
        // fired by the clicks.
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.buttonHomeGetHelp).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonHomeFeedback).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback wraps an ACTION_SEND intent inside a chooser, carried in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
