/*
 * Robolectric tests of CSV export and import from the settings screen. pick calls a preference's
 * click listener, answers the file picker it starts with a chosen Uri, and steps the looper until
 * a toast appears; dump turns the whole catalogue into text, so a round trip can be compared as
 * one string. The file tests call TestBilling.own first, the free-version test expects the upgrade
 * alert instead, and an @After hook resets billing between tests.
 */
package com.vallarix.knxwiz.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.vallarix.knxwiz.R;
import com.vallarix.knxwiz.TestLan;
import com.vallarix.knxwiz.iab.TestBilling;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXScene;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unpay() {
        TestBilling.reset();
    }

    /**
     * Calls the listener directly instead of clicking the preference row, so the picker intent is
     * the activity it starts next.
     */
    private static void pick(PreferencesActivity settings, String key, Uri file) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        // Hands RESULT_OK with the file Uri back to the settings screen, as if the user had chosen
        // that file.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // idleUntil steps the main looper and sleeps between steps, so the export or import has
        // time to finish and announce its count in a toast.
        TestLan.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * One line per device (name, GroupL1, GroupL2, label, type, favourite), a space-indented line
     * per action (function, DPT, write and read address, a null written as "null") and then one
     * line per scene.
     */
    private static String dump(KNXStructuredHandler catalogue) {
        // Reloads from the tables, so the text shows what is stored, not objects held in memory.
        assertTrue(catalogue.buildFromTables(false));
        StringBuilder text = new StringBuilder();
        for (KNXDevice device : catalogue.getAllDevices()) {
            text.append(device.getName()).append('|').append(device.getGroupL1()).append('|').append(device.getGroupL2()).append('|')
                    .append(device.getLabel()).append('|').append(device.getType()).append('|').append(device.getFavorite()).append('\n');
            for (KNXAction action : device.getAllActions()) {
                text.append(' ').append(action.getFunction()).append('|').append(action.getDpt()).append('|')
                        .append(action.getWriteAddress()).append('|').append(action.getReadAddress()).append('\n');
            }
        }
        for (KNXScene scene : catalogue.getAllScenes()) {
            text.append(scene.getLabel()).append('|').append(scene.getDpt()).append('|').append(scene.getWriteAddress()).append('|')
                    .append(scene.getWriteValue()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void anExportImportedIntoAnEmptyCatalogueGivesTheSameCatalogue() throws Exception {
        TestBilling.own(Iab.FILE_IMPORT);
        // ISO-8859-1 for the file, so the non-ASCII "Küche" has to survive export and import in
        // that encoding.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("deviceImportEncoding", "ISO-8859-1").commit();
        KNXStructuredHandler catalogue = new KNXStructuredHandler(context);
        catalogue.open();
        long light = catalogue.addDevice(new KNXDevice("Küche light", "Floor 0", "Küche", "Ceiling", 1, 1));
        catalogue.addAction(new KNXAction(light, 1, "1.001", "1/1/1", "1/1/10"));
        long blind = catalogue.addDevice(new KNXDevice("blind", "Floor 1", "Bedroom", "Window", 3, 0));
        catalogue.addAction(new KNXAction(blind, 10, "1.008", "1/2/1", null));
        // Function 11 has a read address and no write address, so the round trip also covers a
        // null write address.
        catalogue.addAction(new KNXAction(blind, 11, "1.008", null, "1/2/2"));
        catalogue.addScene(new KNXScene("Movie", "5.010", "2/1/1", 7));
        String before = dump(catalogue);
        File file = new File(context.getCacheDir(), "export.csv");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        pick(settings, "devicesExport", Uri.fromFile(file));
        assertEquals(context.getString(R.string.prefs_activity_fileExport_endSuccess) + " (processed 2 devices, 3 actions and 1 scenes)",
                ShadowToast.getTextOfLatestToast());
        // Read back in the same encoding, the first line shows the stored type 1 written as
        // "switch" and favourite 1 as 1.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("device;Küche light;Floor 0;Küche;Ceiling;switch;1\n"));

        // Empties the catalogue, so the import is the only source of the rows dump reads
        // afterwards.
        catalogue.clearAllTables();
        // Without this, idleUntil in pick would stop at once on the export toast still latest.
        ShadowToast.reset();
        pick(settings, "devicesImport", Uri.fromFile(file));
        assertEquals(context.getString(R.string.prefs_activity_fileImport_endSuccess) + " (processed 2 devices, 3 actions and 1 scenes)",
                ShadowToast.getTextOfLatestToast());
        // The catalogue rebuilt from the file must equal the one that was exported, field for
        // field and in the same order.
        assertEquals(before, dump(catalogue));
        catalogue.close();
    }

    @Test
    public void importSkipsBlankAndInvalidLinesAndActionsOfUnknownDevices() throws Exception {
        TestBilling.own(Iab.FULL_PACK);
        File file = new File(context.getCacheDir(), "import.csv");
        // The empty line after the first device checks that blank lines are skipped without ending
        // the import.
        Files.write(file.toPath(), ("device;light;Floor 0;Kitchen;Light;switch;0\n\n"
                + "device;lamp;Floor 0;Kitchen;Lamp;toaster;0\n"
                + "device;only;four;fields\n"
                + "action;light;switch;1.001;1/1/1;\n"
                + "action;nobody;switch;1.001;1/1/2;\n"
                + "action;light;value;1.001;1/1/3;\n"
                + "scene;Movie;5.010;2/1/1;300\n"
                + "scene;Dinner;5.010;2/1/2;4\n").getBytes(StandardCharsets.UTF_8));
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        pick(settings, "devicesImport", Uri.fromFile(file));

        assertEquals(context.getString(R.string.prefs_activity_fileImport_endSuccess) + " (processed 1 devices, 1 actions and 1 scenes)",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importAndExportShowTheUpgradeAlertInTheFreeVersion() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        for (String key : new String[] { "devicesImport", "devicesExport" }) {
            Preference preference = settings.findPreference(key);
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            // Both keys give the same file import/export upgrade message when no product is owned.
            assertEquals(context.getString(R.string.dialog_upgrade_message_fileImportExport),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Neither click started the file picker.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }
}
