package com.vallarix.knxwiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallarix.knxwiz.knxlibrary.KNXCommunication;
import com.vallarix.knxwiz.knxlibrary.KNXCommunicationService;

import knxrouter.KNXIPRouter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric, its host, with Settings pointed at the KNX router
 * stand-in on the private LAN, does the host's part for the service that MainActivity starts, and
 * prints what the home screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KNXIPRouter router = TestLan.startRouter();
        TestLan.setRouter(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(KNXCommunicationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MenuItem light = shadowOf(home).getOptionsMenu().findItem(R.id.connStateLight);
        TestLan.idleUntil(() -> shadowOf(light.getIcon()).getCreatedFromResId() == R.drawable.device_action_color_green_small);

        System.out.println("Screen: " + home.getTitle());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(R.id.buttonHomeAllDev).getParent());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof TextView && button.getVisibility() == View.VISIBLE) {
                System.out.println("Button: " + ((TextView) button).getText());
            }
        }
        int icon = shadowOf(light.getIcon()).getCreatedFromResId();
        System.out.println("Connection light: " + (icon == R.drawable.device_action_color_green_small ? "green"
                : icon == R.drawable.device_action_color_red_small ? "red" : "yellow")
                + (KNXCommunication.isLinkActive() ? " (tunnel open to " + TestLan.ROUTER_IP + ")" : ""));
        TestLan.disconnect(router);
    }
}
