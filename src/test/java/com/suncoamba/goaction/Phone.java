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
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's and the user's part under Robolectric (the host only; none of the app's classes): the installed
 * package, the phone's Wi-Fi, starting activities and following the ones they start and finish, taps, Back, and
 * time for the app's threads. RunApp and the tests drive the app through it.
 */
public class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final Context app = RuntimeEnvironment.getApplication();
    private final java.util.Map<Activity, Integer> requests = new java.util.HashMap<>();

    public Phone() {
        // every package installed on Android is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("476f416374696f6e")};
    }

    /** Gives the phone the Wi-Fi connection "SSID,BSSID,IP", as Android would report it. */
    public Phone wifi(String spec) throws Exception {
        if (spec == null || spec.isEmpty()) return this;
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
        return this;
    }

    /** The manifest's launcher activity, as the home screen starts it. */
    public Phone launch() throws Exception {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (i == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        return start(i);
    }

    @SuppressWarnings("unchecked")
    public Phone start(Intent i) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(c, i).setup());
        return this;
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Taps the view with this id name on the showing dialog or the top screen; "back" presses Back. */
    public Phone tap(String name) {
        if ("back".equals(name)) {
            Activity a = top(); // the key goes through the screen's onKeyDown/onKeyUp, as on a phone
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return this;
        }
        if (name.matches(".+:\\d+")) return item(name);
        if (name.contains("=")) return type(name);
        View v = find(name);
        if (v == null) throw new AssertionError("no view #" + name + " on " + top().getClass().getName());
        v.performClick();
        return this;
    }

    public View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = top().getResources().getIdentifier(name, "id", "android"); // a dialog's button1/button2
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        return v != null ? v : top().findViewById(id);
    }

    /** Lets the app's threads and the main looper run for ms, following started and finished activities. */
    public Phone settle(long ms) throws Exception {
        waitFor(() -> false, ms);
        return this;
    }

    /** Runs the app until the condition holds (true) or ms pass (false). */
    public boolean waitFor(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent);
                requests.put(top(), next.requestCode);
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity gone = stack.pop().pause().stop().destroy().get();
                Integer code = requests.remove(gone);
                if (code != null && code >= 0) { // a result goes back to the screen that asked for it
                    shadowOf(top()).callOnActivityResult(code, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
                }
                stack.peek().resume();
            }
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** What the screen shows: the top screen's visible texts with their ids, the showing dialog's, the last toast. */
    public List<String> screen() {
        List<String> out = new ArrayList<>();
        out.add("Screen " + top().getClass().getName() + (top().isFinishing() ? " (finishing)" : ""));
        collect(top().getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            out.add(" Dialog:");
            collect(d.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.add(" Toast: " + ShadowToast.getTextOfLatestToast());
        return out;
    }

    /** Whether some line of the screen contains this text. */
    public boolean shows(String text) {
        for (String l : screen()) if (l.contains(text)) return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            // generated id
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add("  " + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        } else if (v.isClickable() && !id.isEmpty()) {
            out.add("  " + v.getClass().getSimpleName() + id + " (tap)");
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
        }
    }

    /** Taps row N of the list or grid with this id name ("list:N"). */
    public Phone item(String spec) {
        int c = spec.lastIndexOf(':');
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(spec.substring(0, c));
        if (list == null) throw new AssertionError("no list #" + spec + " on " + top().getClass().getName());
        int pos = Integer.parseInt(spec.substring(c + 1));
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        return this;
    }

    /** Types text into the field with this id name ("field=text"), replacing what it held. */
    public Phone type(String spec) {
        int c = spec.indexOf('=');
        TextView v = (TextView) find(spec.substring(0, c));
        if (v == null) throw new AssertionError("no field #" + spec + " on " + top().getClass().getName());
        v.setText(spec.substring(c + 1));
        return this;
    }
}
