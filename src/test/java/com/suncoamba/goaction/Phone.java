package com.suncoamba.goaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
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
    private final Map<Activity, Integer> requests = new HashMap<>();
    private long clock = System.currentTimeMillis();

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

    /** Gives the phone the Wi-Fi connection "SSID,BSSID,IP", as Android would report it; "off" turns Wi-Fi off. */
    public Phone wifi(String spec) throws Exception {
        if (spec == null || spec.isEmpty()) return this;
        String[] p = spec.split(",");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (spec.equals("off")) {
            wm.setWifiEnabled(false);
            return this;
        }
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
        i = copy(i);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        if (i.getExtras() != null) for (String k : i.getExtras().keySet()) media(i.getExtras().get(k));
        if (!stack.isEmpty()) stack.peek().pause(); // the screen below leaves the front, as on Android
        stack.push(Robolectric.buildActivity(c, i).setup());
        return this;
    }

    public Activity top() {
        return stack.peek().get();
    }

    /**
     * Taps the view with this id name on the showing dialog or the top screen. "back" presses Back; "id=text" types
     * into that field; "id:N" taps row N of that list or grid (or child N of another view, or drags that slider to N)
     * and "id:N:hold" long-presses the row; "item:N" taps row N of the showing dialog's list.
     */
    public Phone tap(String name) {
        if ("back".equals(name)) return key(KeyEvent.KEYCODE_BACK);
        int eq = name.indexOf('=');
        if (eq > 0) {
            ((TextView) find(name.substring(0, eq))).setText(name.substring(eq + 1));
            return this;
        }
        if (name.matches(".+:\\d+(:hold)?")) return item(name.split(":"));
        View v = find(name);
        if (v == null) throw new AssertionError("no view #" + name + " on " + top().getClass().getName());
        return click(v);
    }

    private Phone item(String[] p) {
        int n = Integer.parseInt(p[1]);
        View v = p[0].equals("item") ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() : find(p[0]);
        if (v == null) throw new AssertionError("no view #" + p[0] + " on " + top().getClass().getName());
        if (v instanceof SeekBar) { // drags it to n and lets go
            SeekBar bar = (SeekBar) v;
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            bar.setProgress(n);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            return this;
        }
        if (!(v instanceof AdapterView)) return click(((ViewGroup) v).getChildAt(n));
        AdapterView<?> list = (AdapterView<?>) v;
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(n, null, list);
        if (p.length > 2) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getAdapter().getItemId(n));
        } else {
            list.performItemClick(row, n, list.getAdapter().getItemId(n));
        }
        return this;
    }

    private Phone click(View v) {
        if (!v.isShown()) throw new AssertionError(v + " is hidden");
        v.performClick();
        return this;
    }

    public View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = top().getResources().getIdentifier(name, "id", "android"); // e.g. a dialog's button1
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null && d != null && d.isShowing()) v = named(d.getWindow().getDecorView(), name); // e.g. a dialog's list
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
            long now = System.currentTimeMillis(); // the main looper's clock runs with real time
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            services();
            surfaces(top().getWindow().getDecorView());
            draw(top().getWindow().getDecorView());
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(next.intent.getComponent().getClassName());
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

    /**
     * What the screen shows: the top screen's visible texts with their ids, the showing dialog's, the last toast, and
     * the result a finishing screen hands back.
     */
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
        Intent result = shadowOf(top()).getResultIntent();
        if (top().isFinishing() && result != null) {
            out.add(" Result " + shadowOf(top()).getResultCode() + ": " + result.getExtras());
        }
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

    /** FLAG_ACTIVITY_CLEAR_TOP: the activities above the class's running instance and (standard launch mode) it too end. */
    private void clearTop(String cls) {
        boolean running = false;
        for (ActivityController<? extends Activity> c : stack) running |= c.get().getClass().getName().equals(cls);
        while (running) {
            ActivityController<? extends Activity> c = stack.pop();
            running = !c.get().getClass().getName().equals(cls);
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    /** Copies a file of this machine onto the phone's DCIM/GoAction, as `adb push` would. */
    public File push(File file) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
        dir.mkdirs();
        return Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
    }

    /** Android's media framework reads an MP4 named by an extra: its length, and its video track (size, frame rate). */
    private static void media(Object extra) {
        if (!(extra instanceof String) || !((String) extra).toLowerCase().endsWith(".mp4") || !new File((String) extra).isFile()) return;
        String path = (String) extra;
        try {
            Movie movie = MovieCreator.build(path);
            long ms = 0;
            for (Track t : movie.getTracks()) ms = Math.max(ms, t.getDuration() * 1000 / t.getTrackMetaData().getTimescale());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
            for (Track t : movie.getTracks()) {
                if (!"vide".equals(t.getHandler())) continue;
                MediaFormat f = MediaFormat.createVideoFormat("video/avc",
                        (int) t.getTrackMetaData().getWidth(), (int) t.getTrackMetaData().getHeight());
                f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(t.getSamples().size() * 1000.0 / Math.max(ms, 1)));
                f.setLong(MediaFormat.KEY_DURATION, ms * 1000);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[0]);
            }
        } catch (Exception e) {
            // not an MP4: Android reads no media from it
        }
    }

    /** The user leaves the top screen (Home) and comes back to it: it stops, then restarts. */
    public Phone leaveAndReturn() {
        stack.peek().pause().stop().restart().resume();
        return this;
    }

    /** Presses a key of the phone (down, then up) on the top screen. */
    public Phone key(int code) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return this;
    }

    private static View named(View v, String name) {
        try {
            if (v.getId() != View.NO_ID && v.getResources().getResourceEntryName(v.getId()).equals(name)) return v;
        } catch (RuntimeException e) {
            // generated id
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View found = named(((ViewGroup) v).getChildAt(k), name);
            if (found != null) return found;
        }
        return null;
    }

    /** An intent crosses to the started activity as a copy (Binder parcels it), not as the same objects. */
    private static Intent copy(Intent i) {
        Parcel p = Parcel.obtain();
        try {
            i.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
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

    /**
     * Android's download cursor gives a byte count by getInt as by getLong; Robolectric's answers getInt with 0 for
     * all but the status (robolectric.properties names this shadow).
     */
    @org.robolectric.annotation.Implements(android.app.DownloadManager.class)
    public static class Downloads extends org.robolectric.shadows.ShadowDownloadManager {
        @org.robolectric.annotation.Implementation
        @Override
        protected android.database.Cursor query(android.app.DownloadManager.Query query) {
            return new android.database.CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return super.getInt(column) != 0 ? super.getInt(column) : (int) getLong(column);
                }
            };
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

    private final java.util.Set<View> drawn = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Android draws a window when it first shows and whenever a view in it was invalidated. */
    private void draw(View decor) {
        if (decor.getWidth() > 0 && decor.getHeight() > 0 && (drawn.add(decor) || decor.isDirty())) {
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }
}
