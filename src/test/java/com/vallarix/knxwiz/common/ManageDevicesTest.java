/*
 * Robolectric tests of the manual device screens: the list's add button and row clicks start
 * PreferencesDeviceDetailActivity, whose form saves, favourites and deletes a device and whose
 * dialogs add, change and delete its actions. Each test gets a KNXStructuredHandler opened before
 * it and closed after it; tests store rows through it, drive the screens, then call
 * buildFromTables to reload and check what the screens wrote. The detail helpers build the form
 * from either the intent the list started or one carrying a deviceId, and addAction and save drive
 * the action dialogs.
 */
package com.vallarix.knxwiz.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageDevicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private KNXStructuredHandler catalogue;

    /**
     * A fresh handle per test, opened before any row is added; closeCatalogue releases it
     * afterwards.
     */
    @Before
    public void openCatalogue() throws Exception {
        catalogue = new KNXStructuredHandler(context);
        catalogue.open();
    }

    @After
    public void closeCatalogue() {
        catalogue.close();
    }

    /**
     * setup runs the whole create, start and resume sequence, so the form is filled from the
     * intent before a field is typed into.
     */
    private PreferencesDeviceDetailActivity detail(Intent intent) {
        return Robolectric.buildActivity(PreferencesDeviceDetailActivity.class, intent).setup().get();
    }

    /**
     * The deviceId extra names the stored device the form edits.
     */
    private PreferencesDeviceDetailActivity detail(long deviceId) {
        return detail(new Intent(context, PreferencesDeviceDetailActivity.class).putExtra("deviceId", deviceId));
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(PreferencesDeviceDetailActivity detail, int field, String text) {
        ((EditText) detail.findViewById(field)).setText(text);
    }

    @Test
    public void addADeviceThroughTheFormAndAnEmptyNameIsRefused() throws Exception {
        PreferencesDevicesManualMngmntActivity devices = Robolectric.buildActivity(PreferencesDevicesManualMngmntActivity.class).setup().get();
        devices.findViewById(R.id.buttonAddNew).performClick();
        // Reuses the intent the add button started, so the form opens in the state the list asked
        // for.
        PreferencesDeviceDetailActivity detail = detail(shadowOf(devices).getNextStartedActivity());

        type(detail, R.id.devLabel, "Ceiling light");
        type(detail, R.id.devGroupL1, "Floor 0");
        type(detail, R.id.devGroupL2, "Kitchen");
        ((Spinner) detail.findViewById(R.id.devType)).setSelection(1);
        detail.findViewById(R.id.buttonSave).performClick();
        // Label and groups alone are not enough: an empty name is refused with a toast and the
        // form stays open.
        assertEquals(context.getString(R.string.toast_prefs_devManag_emptyName), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        type(detail, R.id.devName, "kitchen light");
        detail.findViewById(R.id.buttonSave).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(catalogue.buildFromTables(false));
        KNXDevice device = catalogue.getAllDevices().get(0);
        assertEquals("kitchen light", device.getName());
        assertEquals(KNXDevice.deviceTypesAvailable.DIMMER, device.getType());
    }

    @Test
    public void aDetailScreenThatClosesWithoutAResultLeavesTheListWorking() throws Exception {
        catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        PreferencesDevicesManualMngmntActivity devices = Robolectric.buildActivity(PreferencesDevicesManualMngmntActivity.class).setup().get();
        devices.getListView().performItemClick(null, 0, devices.getListView().getAdapter().getItemId(0));

        // A cancelled result with null data must leave the list screen running.
        shadowOf(devices).receiveResult(shadowOf(devices).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertFalse(devices.isFinishing());
    }

    @Test
    public void editAndFavouriteADeviceThenDeleteIt() throws Exception {
        long id = catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        catalogue.addAction(new KNXAction(id, 1, "1.001", "1/1/1", null));
        PreferencesDeviceDetailActivity detail = detail(id);

        type(detail, R.id.devLabel, "Ceiling light");
        // Clicking devFavorite toggles the favourite before the save.
        detail.findViewById(R.id.devFavorite).performClick();
        detail.findViewById(R.id.buttonSave).performClick();
        // A save that changes the device answers result code 1; a confirmed delete answers 3.
        assertEquals(1, shadowOf(detail).getResultCode());
        assertTrue(catalogue.buildFromTables(true));
        assertEquals("Ceiling light", catalogue.getDevice(id).getLabel());

        detail = detail(id);
        detail.findViewById(R.id.buttonDelete).performClick();
        // Confirms the delete question through the positive button of the latest alert.
        SettingsTest.clickPositive();
        assertEquals(3, shadowOf(detail).getResultCode());
        assertTrue(catalogue.buildFromTables(false));
        assertTrue(catalogue.getAllDevices().isEmpty());
    }

    /**
     * The add button opens a list alert; item picks the kind of action, then save fills and
     * submits the action dialog.
     */
    private Dialog addAction(PreferencesDeviceDetailActivity detail, int item, int dpt, String address) {
        detail.findViewById(R.id.buttonAddNew).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return save(dpt, address);
    }

    /**
     * Sets the DPT spinner position and the write address, clicks save and idles the main looper
     * so its toasts and list updates run; returns the dialog, so a caller can see it stayed open
     * after refused input.
     */
    private static Dialog save(int dpt, String address) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.actDPT)).setSelection(dpt);
        ((EditText) dialog.findViewById(R.id.actWriteAddress)).setText(address);
        dialog.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Reloads from the tables on every call, so it sees what the dialogs wrote; null means the
     * device has no action with that function.
     */
    private KNXAction action(long deviceId, int function) {
        assertTrue(catalogue.buildFromTables(false));
        return catalogue.getDevice(deviceId).getAction(function);
    }

    @Test
    public void giveABlindItsUpDownAndStopActionsChangeOneAndDeleteOne() throws Exception {
        // Type 3 is the blind; item 0 of the add alert gives function 10 and item 1 gives function
        // 11.
        long id = catalogue.addDevice(new KNXDevice("blind", "Floor 0", "Kitchen", "Blind", 3, 0));
        PreferencesDeviceDetailActivity detail = detail(id);
        LinearLayout actions = detail.findViewById(R.id.listDevActions);

        addAction(detail, 0, 4, "1/2/1");
        assertEquals(context.getString(R.string.toast_prefs_actionManag_addSuccess), ShadowToast.getTextOfLatestToast());
        addAction(detail, 1, 4, "1/2/2");
        // Each action adds two children to listDevActions: two actions give 4, and deleting one
        // later leaves 2.
        assertEquals(4, actions.getChildCount());
        // A third action with DPT position 7 and address 1/9/1 is refused: the dialog stays open
        // with the invalid write address toast, and is then dismissed by hand.
        assertTrue(addAction(detail, 2, 7, "1/9/1").isShowing());
        assertEquals(context.getString(R.string.toast_prefs_actionManag_notValidWriteA), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        KNXAction upDown = action(id, 10);
        // DPT spinner position 4 was stored as "1.008"; no read address was entered, so it stays
        // null.
        assertEquals("1.008", upDown.getDpt());
        assertNull(upDown.getReadAddress());
        // Each action row uses its action id as view id, so findViewById reaches the row and
        // clicking it reopens that action's dialog.
        detail.findViewById((int) upDown.getActionId()).performClick();
        // Position 3 with the same address updates the action in place, and it now reads "1.007".
        save(3, "1/2/1");
        assertEquals(context.getString(R.string.toast_prefs_actionManag_updateSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("1.007", action(id, 10).getDpt());

        detail.findViewById((int) action(id, 11).getActionId()).performClick();
        // The delete button inside the action dialog also asks for confirmation before anything is
        // removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
        SettingsTest.clickPositive();
        assertEquals(context.getString(R.string.toast_prefs_actionManag_deleteSuccess), ShadowToast.getTextOfLatestToast());
        assertNull(action(id, 11));
        assertEquals(2, actions.getChildCount());
    }

    @Test
    public void aSwitchTakesASingleAction() throws Exception {
        // Type 1 is a switch, and it already holds its one action.
        long id = catalogue.addDevice(new KNXDevice("light", "Floor 0", "Kitchen", "Light", 1, 0));
        catalogue.addAction(new KNXAction(id, 1, "1.001", "1/1/1", null));
        PreferencesDeviceDetailActivity detail = detail(id);

        detail.findViewById(R.id.buttonAddNew).performClick();

        // The add button refuses a second action on a switch with a toast.
        assertEquals(context.getString(R.string.toast_devNav_tooManyActionsInSwitch), ShadowToast.getTextOfLatestToast());
    }
}
