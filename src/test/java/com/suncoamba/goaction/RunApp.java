package com.suncoamba.goaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's part under Robolectric. Starts the manifest's Application and launcher activity, or
 * the activity of -Dgoaction.start=CLASS with the string extras of -Dgoaction.extras=k=v;k=v (as `am start` would).
 * -Dgoaction.wifi=SSID,BSSID,IP sets the phone's Wi-Fi; -Dgoaction.tap=id,id,... taps views in order ("back" presses
 * Back); -Dgoaction.wait=MS is how long each step lets the app's threads run (default 3000). After the start and
 * after each tap it prints what the screen shows. Not a *Test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(app);
        setWifi(app, System.getProperty("goaction.wifi"));
        String start = System.getProperty("goaction.start");
        Intent i;
        if (start == null || start.isEmpty()) {
            i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (i == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        } else {
            i = new Intent().setClassName(app, start);
            String extras = System.getProperty("goaction.extras", "");
            for (String kv : extras.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) i.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        open(i);
        System.out.println("Started " + top().getClass().getName() + " in " + top().getApplication().getClass().getName());
        settle();
        print();
        for (String id : System.getProperty("goaction.tap", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            tap(id.trim());
            settle();
            print();
        }
    }

    /** Signs the installed package, as every package installed on Android is. */
    static void install(Context app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("476f416374696f6e")};
    }

    /** Gives the phone the Wi-Fi connection "SSID,BSSID,IP" (the host's part, as Android would report it). */
    static void setWifi(Context app, String spec) throws Exception {
        if (spec == null || spec.isEmpty()) return;
        String[] p = spec.split(",");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(p[0]);
        if (p.length > 1) shadowOf(info).setBSSID(p[1]);
        if (p.length > 2) shadowOf(info).setInetAddress(InetAddress.getByName(p[2]));
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
    }

    private Activity top() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent i) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(c, i).setup());
    }

    private void tap(String name) {
        System.out.println("> tap " + name);
        if ("back".equals(name)) {
            top().onBackPressed();
            return;
        }
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view #" + name + " on " + top().getClass().getName());
        v.performClick();
    }

    /** Lets the app's threads and the main looper run; follows started and finished activities. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("goaction.wait", 3000L);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("> started " + next.getComponent().getClassName());
                open(next);
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().resume();
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private void print() {
        System.out.println("Screen " + top().getClass().getName() + (top().isFinishing() ? " (finishing)" : ""));
        print(top().getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            System.out.println(" Dialog:");
            print(d.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println(" Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            // generated id
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        } else if (v.isClickable() && !id.isEmpty()) {
            System.out.println("  " + v.getClass().getSimpleName() + id + " (tap)");
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
        }
    }
}
