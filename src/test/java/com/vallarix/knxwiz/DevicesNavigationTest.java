/*
 * Robolectric tests that drive DevicesNavigationActivity against a KNX IP router started for each
 * test through TestLan, and check the group-address values read back after row taps, button
 * clicks, seek-bar drags and refreshes. Setup starts the router, connects the app and opens a
 * catalogue handle. Teardown releases them in reverse order. Each test stores its devices and
 * actions with the device helper before calling open with a work mode (10, 20 or 30 here), so the
 * data is in place when the activity is set up. Every interaction is followed by TestLan.settle or
 * idleUntil before a value is read or a view is checked.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import knxrouter.KNXIPRouter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicesNavigationTest {

    /**
     * Application context from Robolectric, used for the catalogue, for the TestLan calls and as
     * the base of the activity intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept from startRouter so the same instance can be handed back to TestLan.disconnect in
     * teardown.
     */
    private KNXIPRouter router;
    private KNXStructuredHandler catalogue;

    @Before
    public void connect() throws Exception {
        // The router is started before the app is connected to it. The catalogue is opened last,
        // so tests can write devices into it.
        router = TestLan.startRouter();
        TestLan.connect(context);
        catalogue = new KNXStructuredHandler(context);
        catalogue.open();
    }

    @After
    public void disconnect() {
        // Teardown mirrors setup: the catalogue is closed first, then the router is disconnected.
        catalogue.close();
        TestLan.disconnect(router);
    }

    /**
     * Stores one device and returns its catalogue id. The name is passed both first and fourth,
     * and the third field is always "Room". Each action array must hold an Integer, then two
     * Strings, or the casts throw ClassCastException. For example, {1, "1.001", "1/1/1"} becomes
     * KNXAction(id, 1, "1.001", "1/1/1", null), linked to the new device's id.
     */
    private long device(String name, String groupL1, int type, int favorite, Object[]... actions) throws Exception {
        long id = catalogue.addDevice(new KNXDevice(name, groupL1, "Room", name, type, favorite));
        for (Object[] action : actions) {
            catalogue.addAction(new KNXAction(id, (Integer) action[0], (String) action[1], (String) action[2], null));
        }
        return id;
    }

    /**
     * Passes the work mode as the "workMode" extra and runs Robolectric's full setup (create
     * through resume and visible) before returning the live activity.
     */
    private DevicesNavigationActivity open(int workMode) {
        Intent intent = new Intent(context, DevicesNavigationActivity.class).putExtra("workMode", workMode);
        return Robolectric.buildActivity(DevicesNavigationActivity.class, intent).setup().get();
    }

    /**
     * Reads a child row's status. It throws ClassCastException if the child at that position is
     * not a DevicesExpandableListChild. In the tests below, 10 is asserted for a switch that is
     * on, 11 for one that is off, and -1 is the value waited past after a refresh.
     */
    private static int statusOf(ExpandableListAdapter adapter, int group, int child) {
        return ((DevicesExpandableListChild) adapter.getChild(group, child)).getStatus();
    }

    @Test
    public void switchTapWritesOnAndBlindButtonsWriteUpStopDown() throws Exception {
        // All four devices share group "Floor 0" and are reached at child positions 1 to 4 in
        // insertion order. Child 0 is never used as a device here.
        device("light", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/1" });
        device("blind", "Floor 0", 3, 0, new Object[] { 10, "1.008", "1/2/1" }, new Object[] { 11, "1.008", "1/2/2" });
        device("step blind", "Floor 0", 3, 0, new Object[] { 10, "1.007", "1/2/3" });
        device("window", "Floor 0", 3, 0, new Object[] { 10, "1.019", "1/2/4" });
        DevicesNavigationActivity activity = open(10);
        ExpandableListAdapter adapter = activity.getExpandableListView().getExpandableListAdapter();

        // Tapping the switch row toggles it: the first tap must read back "on" and the second
        // "off" at 1/1/1.
        activity.onChildClick(activity.getExpandableListView(), null, 0, 1, 0);
        TestLan.settle();
        assertEquals("on", TestLan.read("1/1/1", "1.001"));
        activity.onChildClick(activity.getExpandableListView(), null, 0, 1, 0);
        TestLan.settle();
        assertEquals("off", TestLan.read("1/1/1", "1.001"));

        // getChildView with a null convert view builds a fresh row. Its children at indexes 1, 2
        // and 3 are the buttons clicked below.
        ViewGroup blindRow = (ViewGroup) adapter.getChildView(0, 2, false, null, activity.getExpandableListView());
        blindRow.getChildAt(3).performClick();
        TestLan.settle();
        assertEquals("down", TestLan.read("1/2/1", "1.008"));
        blindRow.getChildAt(1).performClick();
        TestLan.settle();
        assertEquals("up", TestLan.read("1/2/1", "1.008"));
        // The middle button of a two-action blind writes "up" to the second action's address,
        // 1/2/2, not to 1/2/1.
        blindRow.getChildAt(2).performClick();
        TestLan.settle();
        assertEquals("up", TestLan.read("1/2/2", "1.008"));

        // A blind with a single 1.007 action uses its outer buttons for step: index 1 writes
        // "decrease" and index 3 writes "increase".
        ViewGroup stepRow = (ViewGroup) adapter.getChildView(0, 3, false, null, activity.getExpandableListView());
        stepRow.getChildAt(1).performClick();
        TestLan.settle();
        assertEquals("decrease", TestLan.read("1/2/3", "1.007"));
        stepRow.getChildAt(3).performClick();
        TestLan.settle();
        assertEquals("increase", TestLan.read("1/2/3", "1.007"));

        // A 1.019 blind maps the same outer buttons to "open" (index 1) and "closed" (index 3).
        ViewGroup windowRow = (ViewGroup) adapter.getChildView(0, 4, false, null, activity.getExpandableListView());
        windowRow.getChildAt(1).performClick();
        TestLan.settle();
        assertEquals("open", TestLan.read("1/2/4", "1.019"));
        windowRow.getChildAt(3).performClick();
        TestLan.settle();
        assertEquals("closed", TestLan.read("1/2/4", "1.019"));
    }

    @Test
    public void lightOfADimmerTogglesIt() throws Exception {
        device("dimmer", "Floor 0", 2, 0, new Object[] { 1, "1.001", "1/3/1" });
        DevicesNavigationActivity activity = open(10);
        ExpandableListAdapter adapter = activity.getExpandableListView().getExpandableListAdapter();

        // Two passes check both directions of the toggle. In each pass the status must change, and
        // the value written must match it: status 10 reads back "on", and any other status reads
        // back "off".
        int before = statusOf(adapter, 0, 1);
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) adapter.getChildView(0, 1, false, null, null)).getChildAt(1).performClick();
            TestLan.settle();
            assertEquals(statusOf(adapter, 0, 1) == 10 ? "on" : "off", TestLan.read("1/3/1", "1.001"));
            assertTrue(statusOf(adapter, 0, 1) != before);
            before = statusOf(adapter, 0, 1);
        }
    }

    @Test
    public void refreshTurnsTheLightOfASwitchThatIsOnGreenAndOfOneThatIsOffRed() throws Exception {
        device("kitchen", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/1" });
        device("hall", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/2" });
        TestLan.write("1/1/1", "1.001", "on");
        TestLan.write("1/1/2", "1.001", "off");
        DevicesNavigationActivity activity = open(10);
        ExpandableListAdapter adapter = activity.getExpandableListView().getExpandableListAdapter();

        // Refresh reads the switches' states from the LAN. The wait ends once the last row's
        // status has left -1, the value before it is read.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.buttonRefresh));
        TestLan.idleUntil(() -> statusOf(adapter, 0, 2) != -1);

        assertEquals(10, statusOf(adapter, 0, 1));
        assertEquals(11, statusOf(adapter, 0, 2));
        // Back press on this screen is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoritesShowOnlyFavouriteDevicesWithAllGroupsExpanded() throws Exception {
        // Only kitchen and garden are marked as favourites (flag 1). Hall on "Floor 1" is left
        // out, so work mode 20 shows just two groups, "Floor 0" then "Floor 2".
        device("kitchen", "Floor 0", 1, 1, new Object[] { 1, "1.001", "1/1/1" });
        device("hall", "Floor 1", 1, 0, new Object[] { 1, "1.001", "1/1/2" });
        device("garden", "Floor 2", 1, 1, new Object[] { 1, "1.001", "1/1/3" });
        TestLan.write("1/1/3", "1.001", "off");
        TestLan.write("1/1/1", "1.001", "on");
        DevicesNavigationActivity activity = open(20);
        ExpandableListAdapter adapter = activity.getExpandableListView().getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Floor 0", ((DevicesExpandableListGroup) adapter.getGroup(0)).getLabel());
        assertEquals("Floor 2", ((DevicesExpandableListGroup) adapter.getGroup(1)).getLabel());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.buttonRefresh));
        // Waiting for the last group to expand is enough before checking that every group is
        // expanded after the refresh.
        TestLan.idleUntil(() -> activity.getExpandableListView().isGroupExpanded(1));

        assertTrue(activity.getExpandableListView().isGroupExpanded(0));
        assertTrue(activity.getExpandableListView().isGroupExpanded(1));
    }

    @Test
    public void whatsOnListsOnlyTheDevicesThatAreOn() throws Exception {
        device("kitchen", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/1" });
        device("hall", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/2" });
        // The dimmer's 5.001 value is written as "0", so in work mode 30 it and its "Floor 1"
        // group are left out. Only kitchen remains as a device row, at child 1.
        device("dimmer", "Floor 1", 2, 0, new Object[] { 5, "5.001", "1/3/2" });
        TestLan.write("1/1/1", "1.001", "on");
        TestLan.write("1/1/2", "1.001", "off");
        TestLan.write("1/3/2", "5.001", "0");
        DevicesNavigationActivity activity = open(30);

        // In work mode 30 the adapter is null until the list is built, so the test waits for it
        // instead of reading it straight after setup.
        TestLan.idleUntil(() -> activity.getExpandableListView().getExpandableListAdapter() != null);

        ExpandableListAdapter adapter = activity.getExpandableListView().getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("kitchen", ((DevicesExpandableListChild) adapter.getChild(0, 1)).getLabel());

        TestLan.write("1/1/2", "1.001", "on");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.buttonRefresh));
        // A refresh in this mode installs a new adapter, so the wait compares identity with the
        // old one. Afterwards hall, now "on", appears as a third child, at index 2.
        TestLan.idleUntil(() -> activity.getExpandableListView().getExpandableListAdapter() != adapter);
        assertEquals(3, activity.getExpandableListView().getExpandableListAdapter().getChildrenCount(0));
        assertEquals("hall", ((DevicesExpandableListChild) activity.getExpandableListView().getExpandableListAdapter().getChild(0, 2)).getLabel());
    }

    @Test
    public void whatsOnLeavesWithItsToastWhenNoDeviceIsOn() throws Exception {
        device("hall", "Floor 0", 1, 0, new Object[] { 1, "1.001", "1/1/2" });
        TestLan.write("1/1/2", "1.001", "off");
        DevicesNavigationActivity activity = open(30);

        // With no device on, work mode 30 is expected to finish the screen and show the
        // no-active-devices toast.
        TestLan.idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.toast_devNav_noAciveDevices), ShadowToast.getTextOfLatestToast());
    }

    /**
     * SeekBar.setProgress reports the change with fromUser false, so the registered listener is
     * also called directly with fromUser true to act like a user drag. This throws if no listener
     * is set.
     */
    private static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void dimmerAndVenetianBlindDialogReadAndWriteThePositions() throws Exception {
        device("dimmer", "Floor 0", 2, 0, new Object[] { 1, "1.001", "1/3/1" }, new Object[] { 5, "5.010", "1/3/2" });
        device("venetian", "Floor 0", 4, 0, new Object[] { 12, "5.001", "1/4/1" }, new Object[] { 22, "5.001", "1/4/2" });
        // The dimmer's 5.010 value 51 is expected to show as "20%", which matches scaling over
        // 0–255: 51 / 255 = 0.2. Dragging to 70 must read back as 179, which matches 70% of 255 =
        // 178.5 rounded up.
        TestLan.write("1/3/2", "5.010", "51");
        TestLan.write("1/4/1", "5.001", "20");
        TestLan.write("1/4/2", "5.001", "60");
        DevicesNavigationActivity activity = open(10);

        // Child 1 is the dimmer and child 2 the venetian blind. Each tap opens a dialog, fetched
        // as the latest one, whose value text is only checked once it becomes visible.
        activity.onChildClick(activity.getExpandableListView(), null, 0, 1, 0);
        android.app.Dialog dimmer = ShadowDialog.getLatestDialog();
        TextView dimmerValue = dimmer.findViewById(R.id.dimmerPosValue);
        TestLan.idleUntil(() -> dimmerValue.getVisibility() == View.VISIBLE);
        assertEquals("20%", dimmerValue.getText().toString());
        drag(dimmer.findViewById(R.id.dimmerPosSeek), 70);
        TestLan.settle();
        assertEquals("179 counter pulses", TestLan.read("1/3/2", "5.010"));
        dimmer.dismiss();

        activity.onChildClick(activity.getExpandableListView(), null, 0, 2, 0);
        android.app.Dialog blind = ShadowDialog.getLatestDialog();
        TextView slatValue = blind.findViewById(R.id.slatPosValue);
        TestLan.idleUntil(() -> slatValue.getVisibility() == View.VISIBLE);
        assertEquals("20%", ((TextView) blind.findViewById(R.id.blindPosValue)).getText().toString());
        assertEquals("60%", slatValue.getText().toString());
        // Each seek bar only writes when its update button is clicked. Both positions are sent
        // before a single settle, then read back as "30 %" and "90 %".
        drag(blind.findViewById(R.id.blindPosSeek), 30);
        blind.findViewById(R.id.buttonBlindPosUpdate).performClick();
        drag(blind.findViewById(R.id.slatPosSeek), 90);
        blind.findViewById(R.id.buttonSlatPosUpdate).performClick();
        TestLan.settle();
        assertEquals("30 %", TestLan.read("1/4/1", "5.001"));
        assertEquals("90 %", TestLan.read("1/4/2", "5.001"));
    }

    @Test
    public void acDialogReadsTheTemperaturesWritesTheSetpointAndTogglesTheAutoSwitches() throws Exception {
        // Action type 1 is on/off at 1/5/1, type 31 is the ambient temperature at 1/5/2, type 32
        // the setpoint at 1/5/3, and type 35 the auto switch at 1/5/4. The asserts below show this
        // mapping.
        device("ac", "Floor 0", 5, 0, new Object[] { 1, "1.001", "1/5/1" }, new Object[] { 31, "9.001", "1/5/2" },
                new Object[] { 32, "9.001", "1/5/3" }, new Object[] { 35, "1.001", "1/5/4" });
        TestLan.write("1/5/1", "1.001", "off");
        TestLan.write("1/5/2", "9.001", "21.5");
        TestLan.write("1/5/3", "9.001", "22");
        TestLan.write("1/5/4", "1.001", "off");
        DevicesNavigationActivity activity = open(10);

        activity.onChildClick(activity.getExpandableListView(), null, 0, 1, 0);
        android.app.Dialog ac = ShadowDialog.getLatestDialog();
        TextView setpoint = ac.findViewById(R.id.acTempSetpointValue);
        TestLan.idleUntil(() -> setpoint.getVisibility() == View.VISIBLE);
        // After the setpoint becomes visible, one more settle lets any remaining reads finish
        // before both temperature texts are checked.
        TestLan.settle();
        assertEquals("21.5", ((TextView) ac.findViewById(R.id.acTempAmbientValue)).getText().toString());
        assertEquals("22.0", setpoint.getText().toString());

        // Plus raises the setpoint by one degree (22.0 to 23.0). The two labels each turn their
        // "off" switch to "on".
        ac.findViewById(R.id.acTempSetpointButtonPlus).performClick();
        ac.findViewById(R.id.acAutoModeLabel).performClick();
        ac.findViewById(R.id.acSwitchOnOffLabel).performClick();
        TestLan.settle();
        assertEquals("23.0", setpoint.getText().toString());
        // The read-back text is stripped to digits and dots before parsing, so any unit text does
        // not break the parse. A tolerance of 0.01 allows for 9.001 rounding.
        assertEquals(23.0, Double.parseDouble(TestLan.read("1/5/3", "9.001").replaceAll("[^0-9.]", "")), 0.01);
        assertEquals("on", TestLan.read("1/5/4", "1.001"));
        assertEquals("on", TestLan.read("1/5/1", "1.001"));
        ac.findViewById(R.id.acTempSetpointButtonMinus).performClick();
        TestLan.settle();
        assertEquals(22.0, Double.parseDouble(TestLan.read("1/5/3", "9.001").replaceAll("[^0-9.]", "")), 0.01);
    }

    @Test
    public void acDialogShowsNotAvailableWhenTheSetpointGetsNoAnswer() throws Exception {
        // The setpoint's address 1/5/9 is never written in this test. Once the setpoint text turns
        // visible, it must hold the general N/A string.
        device("ac", "Floor 0", 5, 0, new Object[] { 1, "1.001", "1/5/1" }, new Object[] { 32, "9.001", "1/5/9" });
        TestLan.write("1/5/1", "1.001", "off");
        DevicesNavigationActivity activity = open(10);

        activity.onChildClick(activity.getExpandableListView(), null, 0, 1, 0);
        TextView setpoint = ShadowDialog.getLatestDialog().findViewById(R.id.acTempSetpointValue);
        TestLan.idleUntil(() -> setpoint.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.general_text_NA), setpoint.getText().toString());
    }
}
