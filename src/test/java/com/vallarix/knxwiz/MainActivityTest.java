package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.vallarix.knxwiz.common.PreferencesActivity;
import com.vallarix.knxwiz.common.PreferencesWhatsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsItsButtonsWhatsNewAndOffersSettingsWithoutARouter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] { R.id.buttonHomeAllDev, R.id.buttonHomeScenes, R.id.buttonHomeWhatsOn, R.id.buttonHomeFav,
                R.id.buttonHomeIabProds, R.id.buttonHomeGetHelp, R.id.buttonHomeFeedback }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreferencesWhatsNew);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.toast_prefs_noValidConnectionData_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getHelpAndFeedbackHandOnTheirIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.buttonHomeGetHelp).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonHomeFeedback).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
