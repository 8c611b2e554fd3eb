/*
 * Robolectric tests of the single-device home-screen widget: a widget made on the shadow
 * AppWidgetManager is bound to a stored device through WidgetSingleDeviceConfiguration, and later
 * clicks and update broadcasts must refresh only the widget they concern. configure opens the
 * configuration screen for one widget id and picks the first list row; label reads that widget's
 * devLabel text from the shadow view; clicked clicks a view of the widget and returns the widget
 * ids carried by the most recent broadcast.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    // the widgets that the last click on a widget asks WidgetSingleDeviceProvider to update
    private int[] clicked(int widgetId, int viewId) {
        // The click goes to the view the shadow manager holds for this widget, so it runs the
        // pending intent the provider set on it.
        shadowOf(widgets).getViewFor(widgetId).findViewById(viewId).performClick();
        // The shadow keeps every broadcast sent during the test, so the last entry is the one this
        // click sent; with none sent, get(-1) throws.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }

    private WidgetSingleDeviceConfiguration configure(int widgetId) {
        // The same intent a launcher sends to configure a widget: the configure action plus the
        // widget id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetSingleDeviceConfiguration configuration = Robolectric.buildActivity(WidgetSingleDeviceConfiguration.class, configure).setup().get();
        ListView list = configuration.getListView();
        // A null view with position 0 and that row's adapter id picks the first stored device.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        return configuration;
    }

    private String label(int widgetId) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.devLabel)).getText().toString();
    }

    @Test
    public void configurationBindsAStoredDeviceAndTheWidgetShowsItsGroupsAndLabel() throws Exception {
        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        long id = catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Ceiling light", 1, 0));
        catalogue.close();
        int widgetId = shadowOf(widgets).createWidget(WidgetSingleDeviceProvider.class, R.layout.widget_single_device_layout);
        WidgetSingleDeviceConfiguration configuration = configure(widgetId);

        // After binding, the label joins GroupL1, GroupL2 and label with newlines, for example
        // "Floor 0\nKitchen\nCeiling light".
        assertEquals("Floor 0\nKitchen\nCeiling light", label(widgetId));
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        // The result intent hands back the bound device's id under WIDGET_DEVICE_ID; -1 would mean
        // the extra is absent.
        assertEquals(id, shadowOf(configuration).getResultIntent().getLongExtra("WIDGET_DEVICE_ID", -1));

        // A second widget bound to the same device checks that a click refreshes its own widget
        // and leaves the other one alone.
        int secondId = shadowOf(widgets).createWidget(WidgetSingleDeviceProvider.class, R.layout.widget_single_device_layout);
        configure(secondId);
        assertArrayEquals(new int[] { widgetId }, clicked(widgetId, R.id.devButton));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has run the update, the clicked widget's label reads "ok: "
        // followed by digits.
        assertTrue(label(widgetId).matches("ok: \\d+"));
        assertEquals("Floor 0\nKitchen\nCeiling light", label(secondId));
        // Kept so the click on the second widget can be shown not to rewrite the first one.
        String firstLabel = label(widgetId);
        assertArrayEquals(new int[] { secondId }, clicked(secondId, R.id.devButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(label(secondId).matches("ok: \\d+"));
        assertEquals(firstLabel, label(widgetId));
    }

    @Test
    public void aWidgetUpdateBroadcastReachesWidgetIntentReceiver() {
        int widgetId = shadowOf(widgets).createWidget(WidgetSingleDeviceProvider.class, R.layout.widget_single_device_layout);

        // A plain update broadcast naming a widget that was never configured still produces the
        // "ok: <digits>" label.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(label(widgetId).matches("ok: \\d+"));
        // Clicking the label, not the button, also broadcasts an update for this widget alone.
        assertArrayEquals(new int[] { widgetId }, clicked(widgetId, R.id.devLabel));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(label(widgetId).matches("ok: \\d+"));
    }
}
