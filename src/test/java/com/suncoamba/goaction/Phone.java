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

    public Phone() {
        // every package installed on Android is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("476f416374696f6e")};
        // a new run: services a previous run left running end
        for (org.robolectric.android.controller.ServiceController<?> sc : services.values()) sc.destroy();
        services.clear();
        // the phone's storage is there
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the media player plays any sound the app hands it, one second long
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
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
            top().onBackPressed();
            return this;
        }
        View v = find(name);
        if (v == null) throw new AssertionError("no view #" + name + " on " + top().getClass().getName());
        v.performClick();
        return this;
    }

    public View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        // else the newest window (popup, then screen) that shows such a view
        String[] windows = android.view.WindowManagerGlobal.getInstance().getViewRootNames();
        for (int k = windows.length - 1; v == null && k >= 0; k--) {
            View root = android.view.WindowManagerGlobal.getInstance().getRootView(windows[k]);
            if (windows[k].startsWith(app.getPackageName() + "/") && root != top().getWindow().getDecorView()) {
                continue; // another screen than the top one
            }
            if (root != null) v = shown(root, id, null);
        }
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
            services();
            surfaces(top().getWindow().getDecorView());
            draw(top().getWindow().getDecorView());
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity finished = top();
                stack.pop().pause().stop().destroy();
                result(finished);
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

    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services =
            new java.util.HashMap<>();
    private final java.util.Set<Long> downloads = new java.util.HashSet<>();

    /** Android's part for services and downloads: runs started services, ends stopped ones, fetches queued downloads. */
    @SuppressWarnings("unchecked")
    private void services() throws Exception {
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            if (!services.containsKey(c)) services.put(c, Robolectric.buildService(
                    (Class<? extends android.app.Service>) Class.forName(c), i).create());
            services.get(c).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStoppedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<?> sc = services.remove(i.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        for (long id = 0; id <= sdm.getRequestCount(); id++) {
            android.app.DownloadManager.Request r = sdm.getRequest(id);
            if (r == null || !downloads.add(id)) continue;
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
            try (java.io.InputStream in = new java.net.URL(sr.getUri().toString()).openStream()) {
                byte[] b = in.readAllBytes();
                java.nio.file.Files.write(new java.io.File(sr.getDestination().getPath()).toPath(), b);
                sr.setTotalSize(b.length);
                sr.setBytesSoFar(b.length);
                sr.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            } catch (java.io.IOException e) {
                sr.setStatus(android.app.DownloadManager.STATUS_FAILED);
            }
        }
    }

    /** Of the views with this id (a screen may hold one per orientation), the one the user sees, else dflt. */
    private static View shown(View v, int id, View dflt) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = shown(((ViewGroup) v).getChildAt(k), id, null);
                if (f != null) return f;
            }
        }
        return dflt;
    }

    private final java.util.Set<android.view.SurfaceHolder> surfaces = new java.util.HashSet<>();

    /** Android creates the surface of each SurfaceView once it is shown, and tells the holder's callbacks. */
    private void surfaces(View v) {
        if (v instanceof android.view.SurfaceView && v.isShown()) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h =
                    shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
            if (surfaces.add(h)) {
                for (android.view.SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) {
                    c.surfaceCreated(h);
                    c.surfaceChanged(h, android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) surfaces(((ViewGroup) v).getChildAt(k));
        }
    }

    /** Android hands a finished activity's result to the activity that started it for a result. */
    private void result(Activity done) {
        try {
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started with startActivity: no result goes back
        }
    }

    private final java.util.Set<View> drawn = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Android draws a window when it first shows and whenever a view in it was invalidated. */
    private void draw(View decor) {
        if (decor.getWidth() > 0 && decor.getHeight() > 0 && (drawn.add(decor) || decor.isDirty())) {
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }
}
