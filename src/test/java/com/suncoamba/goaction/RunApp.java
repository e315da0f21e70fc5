package com.suncoamba.goaction;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: under Robolectric, the manifest's Application and launcher activity, or the activity of
 * -Dgoaction.start=CLASS with the extras of -Dgoaction.extras=k=v;k=v (as `am start` would: strings, true/false as
 * booleans, [a|b|c] as a list of strings).
 * -Dgoaction.wifi=SSID,BSSID,IP sets the phone's Wi-Fi ("off": Wi-Fi off); -Dgoaction.tap=id,id,... taps views in
 * order ("back" presses Back, "list#N" taps row N of that list); -Dgoaction.wait=MS is how long each step lets the
 * app run (default 3000). After the start and after each tap it prints what the screen shows. Not a *Test: `mvn test`
 * skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void launch() throws Exception {
        Phone phone = new Phone().wifi(System.getProperty("goaction.wifi"));
        String start = System.getProperty("goaction.start");
        if (start == null || start.isEmpty()) {
            phone.launch();
        } else {
            Intent i = new Intent().setClassName(phone.app, start);
            for (String kv : System.getProperty("goaction.extras", "").split(";")) {
                int eq = kv.indexOf('=');
                if (eq <= 0) continue;
                String v = kv.substring(eq + 1);
                if (v.startsWith("[") && v.endsWith("]")) { // a list of strings: [a|b|c]
                    i.putExtra(kv.substring(0, eq), new ArrayList<>(Arrays.asList(v.substring(1, v.length() - 1).split("\\|"))));
                } else if (v.equals("true") || v.equals("false")) {
                    i.putExtra(kv.substring(0, eq), Boolean.parseBoolean(v));
                } else {
                    i.putExtra(kv.substring(0, eq), v);
                }
            }
            phone.start(i);
        }
        System.out.println("Started " + phone.top().getClass().getName() + " in "
                + phone.top().getApplication().getClass().getName());
        long wait = Long.getLong("goaction.wait", 3000L);
        phone.settle(wait);
        print(phone);
        for (String id : System.getProperty("goaction.tap", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            System.out.println("> tap " + id.trim());
            phone.tap(id.trim()).settle(wait);
            print(phone);
        }
    }

    private static void print(Phone phone) {
        for (String line : phone.screen()) System.out.println(line);
    }
}
