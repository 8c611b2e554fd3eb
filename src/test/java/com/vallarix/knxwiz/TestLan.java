package com.vallarix.knxwiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallarix.knxwiz.knxlibrary.KNXCommunication;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import knxrouter.KNXIPRouter;
import org.robolectric.Robolectric;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.datapoint.StateDP;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;

/**
 * Test helper: the KNX router stand-in on the private LAN, the host's part for the connection
 * service, and reads and writes on the bus through the app's link.
 */
public class TestLan {

    public static final String ROUTER_IP = "10.254.0.1";

    public static KNXIPRouter startRouter() throws Exception {
        return new KNXIPRouter(InetAddress.getByName(ROUTER_IP), KNXIPRouter.DEFAULT_PORT).start();
    }

    public static void setRouter(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("knxRouterIP", ROUTER_IP).putString("knxRouterPort", String.valueOf(KNXIPRouter.DEFAULT_PORT)).commit();
    }

    // Robolectric does not run the service that the screens start: the host builds it
    public static void startService() {
        MainActivity.isActivityRunning = true;
        Robolectric.buildService(KNXCommunicationService.class).create().startCommand(0, 1);
    }

    public static void connect(Context context) {
        setRouter(context);
        startService();
        idleUntil(KNXCommunication::isLinkActive);
    }

    public static void disconnect(KNXIPRouter router) {
        KNXCommunication.killLink();
        MainActivity.isActivityRunning = false;
        router.close();
    }

    // runs the main looper, its clock and the background tasks until done, or 100 s of its clock
    public static void idleUntil(BooleanSupplier done) {
        idle(done, 1000);
    }

    // lets what the last step started on the bus finish
    public static void settle() {
        idle(() -> false, 25);
    }

    private static void idle(BooleanSupplier done, int steps) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String read(String address, String dpt) throws Exception {
        ProcessCommunicatorImpl communicator = KNXCommunication.getCommunicator();
        try {
            return communicator.read(new StateDP(new GroupAddress(address), "", 0, dpt));
        } finally {
            communicator.detach();
        }
    }

    public static void write(String address, String dpt, String value) throws Exception {
        ProcessCommunicatorImpl communicator = KNXCommunication.getCommunicator();
        try {
            communicator.write(new StateDP(new GroupAddress(address), "", 0, dpt), value);
        } finally {
            communicator.detach();
        }
    }
}
