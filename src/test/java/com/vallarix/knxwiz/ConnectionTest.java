/*
 * Robolectric tests of the KNX link against a router that TestLan starts before each test and
 * disconnects after it. They check that the communication service opens the tunnel and reports its
 * states by broadcast and by the home screen's connection light, that without a router address it
 * reports "inexistent", that it drops the link and stops itself when the home screen is not
 * running, that sendCEMI writes a group value, and that the home switch moves the link to the
 * external address.
 */
package com.vallarix.knxwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Switch;

import com.vallarix.knxwiz.knxlibrary.KNXCommunication;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;

import java.util.ArrayList;
import java.util.List;

import knxrouter.KNXIPRouter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tuwien.auto.calimero.GroupAddress;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private KNXIPRouter router;

    @Before
    public void startRouter() throws Exception {
        router = TestLan.startRouter();
    }

    @After
    public void stopRouter() {
        TestLan.disconnect(router);
    }

    /**
     * Connection states in the order they were broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Must be called before the service starts, so that the first state broadcast is recorded.
     */
    private void listen() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("conn_state"));
            }
        }, new IntentFilter(KNXCommunicationService.BROADCAST_ACTION));
    }

    /**
     * The drawable resource id the connection light's icon was created from, which tells its
     * colour.
     */
    private static int lightOf(MainActivity activity) {
        MenuItem light = shadowOf(activity).getOptionsMenu().findItem(R.id.connStateLight);
        return shadowOf(light.getIcon()).getCreatedFromResId();
    }

    @Test
    public void serviceOpensTheTunnelToTheRouterAndTheLightTurnsGreen() {
        TestLan.setRouter(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listen();

        TestLan.startService();
        // The lambda is the condition TestLan waits on.
        TestLan.idleUntil(() -> broadcasts.contains("open"));

        // "updating" must come first, before "open".
        assertEquals("updating", broadcasts.get(0));
        assertTrue(KNXCommunication.isLinkActive());
        assertEquals(R.drawable.device_action_color_green_small, lightOf(activity));
    }

    @Test
    public void withoutARouterAddressTheServiceBroadcastsInexistentAndTheLightTurnsRed() {
        // No TestLan.setRouter here, so no router address is stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listen();

        TestLan.startService();
        TestLan.idleUntil(() -> broadcasts.contains("inexistent"));

        assertFalse(KNXCommunication.isLinkActive());
        assertEquals(R.drawable.device_action_color_red_small, lightOf(activity));
    }

    @Test
    public void serviceDropsTheLinkAndStopsItselfOnceTheHomeScreenIsGone() {
        TestLan.connect(RuntimeEnvironment.getApplication());
        // The home screen is marked as not running before the service starts.
        MainActivity.isActivityRunning = false;
        KNXCommunicationService service = Robolectric.buildService(KNXCommunicationService.class).create().startCommand(0, 1).get();

        TestLan.idleUntil(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(KNXCommunication.isLinkActive());
    }

    @Test
    public void sendCEMIWritesAGroupValueOnTheBus() throws Exception {
        TestLan.connect(RuntimeEnvironment.getApplication());

        // Writes the byte 7 to group 1/5/1; read back as DPT 5.010 it is "7 counter pulses".
        KNXCommunication.sendCEMI(new GroupAddress("1/5/1"), (byte) 7);
        TestLan.settle();

        assertEquals("7 counter pulses", TestLan.read("1/5/1", "5.010"));
    }

    @Test
    public void homeSwitchMovesTheLinkToTheExternalAddress() {
        // Only the external address points at the test router, so the first connection fails and
        // the light turns red.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("knxRouterIpExternal", TestLan.ROUTER_IP)
                .putString("knxRouterPortExternal", String.valueOf(KNXIPRouter.DEFAULT_PORT)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLan.startService();
        TestLan.idleUntil(() -> lightOf(activity) == R.drawable.device_action_color_red_small);
        assertFalse(KNXCommunication.isLinkActive());

        ((Switch) activity.findViewById(R.id.homeConnectionModeSwitch)).setChecked(true);
        // Waits for the link that the switch change brings up.
        TestLan.idleUntil(KNXCommunication::isLinkActive);

        assertTrue(KNXCommunication.isLinkActive());
        // The switch also stores the external mode in preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("connectFromInternet", false));
    }
}
