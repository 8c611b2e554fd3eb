/*
 * Robolectric tests for scenes. Activating a stored scene writes its value through the router. The
 * manual management screen adds, edits and deletes a scene and refuses an invalid group address. A
 * catalogue handle is opened before and closed after each test, used to seed scenes and read them
 * back. Only the activation test starts a router.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.vallarix.knxwiz.common.PreferencesScenesManualMngmntActivity;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import knxrouter.KNXIPRouter;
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
public class ScenesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private KNXStructuredHandler catalogue;

    @Before
    public void openCatalogue() throws Exception {
        catalogue = new KNXStructuredHandler(context);
        catalogue.open();
    }

    @After
    public void closeCatalogue() {
        catalogue.close();
    }

    private static void clickItem(ListView list, int position) {
        // The click passes a null view and takes the id from the adapter. The looper is idled so
        // any dialog it opens is shown.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive() {
        // Confirms the latest AlertDialog and idles the main looper so its action runs before the
        // caller checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activatingASceneWritesItsValue() throws Exception {
        KNXIPRouter router = TestLan.startRouter();
        try {
            TestLan.connect(context);
            // A 5.010 scene with value 7 at 2/1/1. After activation the router must read back "7
            // counter pulses".
            catalogue.addScene(new KNXScene("Movie", "5.010", "2/1/1", 7));
            ScenesNavigationActivity scenes = Robolectric.buildActivity(ScenesNavigationActivity.class).setup().get();

            clickItem(scenes.getListView(), 0);
            clickPositive();
            TestLan.settle();

            assertEquals("7 counter pulses", TestLan.read("2/1/1", "5.010"));
        } finally {
            // The router is released in finally, even when an assertion fails.
            TestLan.disconnect(router);
        }
    }

    private static Dialog fill(String label, String address, String value) {
        // Fills label, address and value in whichever dialog was shown last, then saves. The
        // dialog is returned so the caller can check whether it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.actLabel)).setText(label);
        ((EditText) dialog.findViewById(R.id.actWriteAddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.actWriteValue)).setText(value);
        dialog.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void manageScenesAddsEditsAndDeletesAndRefusesABadAddress() {
        PreferencesScenesManualMngmntActivity manage = Robolectric.buildActivity(PreferencesScenesManualMngmntActivity.class).setup().get();

        manage.findViewById(R.id.buttonAddNew).performClick();
        // "32/1/1" is refused with a toast and the dialog stays open. The second fill then reuses
        // the same dialog with the valid "2/1/1".
        Dialog dialog = fill("Movie", "32/1/1", "7");
        assertEquals(context.getString(R.string.toast_prefs_sceneManag_notValidWriteA), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        fill("Movie", "2/1/1", "7");
        assertEquals(context.getString(R.string.toast_prefs_sceneManag_addSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, manage.getListView().getAdapter().getCount());

        // Tapping the first row opens the edit dialog. Saving it must replace the label and value
        // rather than add a second scene.
        clickItem(manage.getListView(), 0);
        fill("Dinner", "2/1/1", "9");
        assertEquals(context.getString(R.string.toast_prefs_sceneManag_updateSuccess), ShadowToast.getTextOfLatestToast());
        // The catalogue is reloaded before it is read, and the reload must report success.
        assertTrue(catalogue.buildFromTables(false));
        assertEquals("Dinner", catalogue.getAllScenes().get(0).getLabel());
        assertEquals(9, catalogue.getAllScenes().get(0).getWriteValue());

        clickItem(manage.getListView(), 0);
        // Delete asks for confirmation first. After confirming, the list is empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
        clickPositive();
        assertEquals(context.getString(R.string.toast_prefs_sceneManag_deleteSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(0, manage.getListView().getAdapter().getCount());
    }
}
