package com.vallarix.knxwiz.iab;

import android.preference.PreferenceManager;

import com.vallarix.knxwiz.MainActivity;
import com.vallarix.knxwiz.TestLan;
import com.vallarix.knxwiz.common.Iab;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: sets the billing stand-in to paid, as test code alone may. The products are owned
 * once the app has started and its inventory query has answered.
 */
public class TestBilling {

    public static void own(String... products) {
        IabHelper.PURCHASES.addAll(Arrays.asList(products));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestLan.idleUntil(() -> Iab.checkProdOwned(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), products[0]));
    }

    public static void reset() {
        IabHelper.PURCHASES.clear();
        Iab.updateProds(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), null);
    }
}
