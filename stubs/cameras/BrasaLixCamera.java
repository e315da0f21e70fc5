/*
 * Stand-in for a BrasaLix (HiSilicon) Wi-Fi action camera, cameraType 100: its HTTP interface as
 * com.brasalix.dv.biz.G speaks it. GET /cgi-bin/hi3510/<cmd>.cgi?k=v answers text/plain
 * "result=0" plus key=value lines, or "result=-1" and "errcode=<int>"; files are served at
 * /sd/<NAME> with their .THM (and, for videos, .LRV) siblings, by GET or POST; the firmware
 * upload is POST /cgi-bin/hi3510/fileupload.cgi as UpgradeManager writes it. The camera keeps
 * its state in memory: work mode, recording state, settings, SD card, battery, clock, Wi-Fi,
 * files (photos are real JPEGs it draws, videos MP4s of the recorded length) and a queue of
 * messages (getmessage) telling of each change of mode or state and of events. JDK classes only.
 *
 * Run by itself: java stubs/cameras/BrasaLixCamera.java PORT   (then type "event N" to raise a
 * camera event, e.g. "event 17" external power on); in a test: new BrasaLixCamera(0).port().
 */
package com.suncoamba.goaction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class BrasaLixCamera implements Closeable {
    // error codes of the camera (signed ints of 0xA301800x)
    static final int NO_SD = 0xA3018000, SD_FULL = 0xA3018001, SD_ERROR = 0xA3018002, BUSY = 0xA3018007,
            START_FAIL = 0xA3018008, STOP_FAIL = 0xA3018009, BAD_PARAM = 0xA301800A;
    // camera-side states: 0 loop recording, 1 recording, 2 photo time-lapse, 3 self-timer, 8 video time-lapse
    static final int IDLE = 4;

    private final ServerSocket server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public int mode = 20, state = IDLE, sdState = 0, battery = 80, total = 30 * 1024 * 1024; // KB
    public boolean asleep, ac, charging;
    public String type = "117", name = "himc-brasalix-hi3516a-imx117-liteos-wifi", softVersion = "1.0.2.20261101";
    public String ssid = "BrasaLix_CAM", password = "12345678", staSsid, staPassword, firmwareName;
    public byte[] firmware;
    public long clockOffset; // camera clock minus host clock, ms
    public final Map<String, String> config = new LinkedHashMap<>();
    public final List<String> files = new ArrayList<>(); // oldest first
    private final Map<String, byte[]> data = new HashMap<>();
    private final Map<String, String[]> info = new HashMap<>(); // name -> {time, create}
    private final ArrayDeque<String> messages = new ArrayDeque<>();
    private long stateSince, timerDue;
    private int counter;

    public BrasaLixCamera(int port) throws IOException {
        restore();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "BrasaLixCamera");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Factory settings: every field G reads from getconfig, with the choice lists of the mode settings. */
    final synchronized void restore() {
        String[] kv = {"burstTime", "1", "burstCount", "3", "timelapseInterval", "3", "timerCountDown", "3",
            "recordTimelapse", "1", "screenAutoSleep", "0", "screenBrightness", "50", "powerOnUiMode", "0",
            "audioCodec", "1", "imageUpsidedown", "0", "spotMetering", "0", "timeTag", "1", "ledFlicker", "1",
            "buzzerPrompt", "1", "videoResolution", "1080P", "frameRate", "30", "fieldOfView", "170",
            "videoMode", "NTSC", "autoShutdown", "0", "bootAction", "none", "bitRate", "8000", "wifiChannel", "6",
            "videoNormalResolution", "1080P30", "videoNormalResolutionValues", "1080P60,1080P30,720P120,720P60",
            "videoLoopResolution", "1080P30", "videoLoopType", "OFF", "videoLoopTypeValues", "OFF,1MIN,3MIN,5MIN",
            "videoTimelapseResolution", "1080P30", "videoTimelapseInterval", "1",
            "videoTimelapseIntervalValues", "1,2,5,10,30,60", "videoSlowResolution", "720P120",
            "videoPhotoVideoResolution", "1080P30", "videoPhotoPhotoResolution", "12M",
            "photoSingleResolution", "12M", "photoSingleResolutionValues", "16M,12M,8M,5M", "photoSingleScene", "auto",
            "photoTimerResolution", "12M", "photoTimerTime", "3", "photoTimerTimeValues", "1,3,5,10",
            "photoRawResolution", "12M", "multiBurstResolution", "12M", "multiBurstRate", "3/1",
            "multiBurstRateValues", "3/1,5/1,10/1,15/1", "multiTimelapseResolution", "12M",
            "multiTimelapseInterval", "3", "multiTimelapseIntervalValues", "3,5,10,30,60",
            "multiContinuousResolution", "8M", "multiContinuousRate", "3"};
        config.clear();
        for (int i = 0; i < kv.length; i += 2) config.put(kv[i], kv[i + 1]);
        mode = 20;
        state = IDLE;
        messages.clear();
        tell(0);
    }

    /** The length of a file on the card, -1 when there is none. */
    public synchronized int size(String n) {
        return data.containsKey(n) ? data.get(n).length : -1;
    }

    /** A camera event (as the firmware raises it), with its effect on the state, told through getmessage. */
    public synchronized void event(int e) {
        if (e == 5) sdState = 2;
        if (e == 6) sdState = 3;
        if (e == 16) sdState = 0;
        if (e == 17 || e == 18) ac = charging = e == 17;
        if (e == 9 || e == 15) battery = 10;
        tell(e);
    }

    private void tell(int event) {
        long past = state == IDLE ? 0 : (System.currentTimeMillis() - stateSince) / 1000;
        messages.add("mode=" + mode + "\nstate=" + state + "\nevent=" + event + "\npasttime=" + past + "\n");
    }

    private void setState(int s) {
        state = s;
        stateSince = System.currentTimeMillis();
        tell(0);
    }

    private static String fmt(String fmt, Date d) {
        return new SimpleDateFormat(fmt, Locale.US).format(d);
    }

    private int used() {
        long n = 0;
        for (byte[] b : data.values()) n += b.length;
        return (int) (n / 1024);
    }

    /** Stores a new photo (a JPEG drawn by the camera, with its .THM) or video (.MP4 with .LRV and .THM). */
    synchronized String store(boolean video, int seconds) {
        Date now = new Date(System.currentTimeMillis() + clockOffset);
        String base = fmt("yyyyMMdd_HHmmss", now) + String.format("_%04d", ++counter);
        String n = base + (video ? ".MP4" : ".JPG");
        files.add(n);
        info.put(n, new String[] {"" + seconds, fmt("yyyyMMddHHmmss", now)});
        if (video) {
            // The .MP4 and its .LRV sibling are only a header and a zero-filled mdat of 64 KB or
            // 16 KB plus one byte per recorded second, so a player gets no frames to decode,
            // unlike footage from a real camera, which holds encoded video whose size depends on
            // the scene and settings.
            data.put(n, mp4(seconds, 64 * 1024 + seconds));
            data.put(base + ".LRV", mp4(seconds, 16 * 1024 + seconds));
        } else {
            data.put(n, jpeg(1280, 720, n));
        }
        data.put(base + ".THM", jpeg(160, 90, n));
        return n;
    }

    /** An MP4 file of these seconds: ftyp, a movie header with its duration, and the recorded bytes in mdat. */
    private static byte[] mp4(int seconds, int bytes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeInt(20); d.writeBytes("ftypisom"); d.writeInt(512); d.writeBytes("isom");
            d.writeInt(8 + 108); d.writeBytes("moov");
            d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0);
            d.writeInt(1000); d.writeInt(seconds * 1000); d.writeInt(0x00010000); d.writeShort(0x0100); d.write(new byte[10]);
            for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) d.writeInt(m);
            d.write(new byte[24]); d.writeInt(2);
            d.writeInt(8 + bytes); d.writeBytes("mdat"); d.write(new byte[bytes]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /**
     * Photos and thumbnails are a flat colour taken from the file name's hash, with the name drawn
     * on it, not a captured picture; the same name always gives the same colour, and the 1280x720
     * size ignores the photo resolution in config.
     */
    static byte[] jpeg(int w, int h, String label) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(label.hashCode() | 0x404040));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(label, 4, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Things that happen with time: the self-timer goes off. */
    private void tick() {
        // The self-timer only goes off when some CGI request comes in, since tick runs only from
        // cgi; a real camera takes the timed photo on its own clock, with no request needed.
        if (state == 3 && System.currentTimeMillis() >= timerDue) {
            store(false, 0);
            setState(IDLE);
        }
    }

    private int cfg(String k) {
        return Integer.parseInt(config.get(k));
    }

    /** The shutter and record commands 0-19; returns 0 or an error code. */
    private int command(int cmd) {
        int[] modeOf = {20, 20, 0, 10, 11, 11, 1, 1, -1, -1, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24};
        int[] runState = {1, 1, -1, -1, 2, 2, 3, 3, -1, -1, 1, 1, 0, 0, 8, 8, 1, 1, 1, 1};
        if (cmd < 0 || cmd >= modeOf.length || modeOf[cmd] < 0) return BAD_PARAM;
        if (sdState == 2) return NO_SD;
        if (sdState == 3) return SD_ERROR;
        if (mode != modeOf[cmd]) return START_FAIL;
        boolean start = cmd == 2 || cmd == 3 || cmd % 2 == 0;
        if (start && state != IDLE) return BUSY;
        if (start && used() >= total) return SD_FULL;
        if (!start && state != runState[cmd]) return STOP_FAIL;
        if (cmd == 2) store(false, 0);
        else if (cmd == 3) for (int i = 0; i < cfg("burstCount"); i++) store(false, 0);
        else if (start) {
            if (cmd == 6) timerDue = System.currentTimeMillis() + 1000L * cfg("timerCountDown");
            setState(runState[cmd]);
        } else {
            int secs = (int) Math.max(1, (System.currentTimeMillis() - stateSince) / 1000);
            if (cmd == 5) for (int i = 0; i < Math.max(1, secs / cfg("timelapseInterval")); i++) store(false, 0);
            else if (cmd != 7) store(true, secs);
            if (cmd == 17) store(false, 0);
            setState(IDLE);
        }
        return 0;
    }

    /** The work mode settings setparameter reaches: "workmode,configid" -> field. */
    private static final Map<String, String> PARAMS = new HashMap<>();
    static {
        String[] p = {"20,0", "videoNormalResolution", "21,0", "videoLoopResolution", "21,7", "videoLoopType",
            "22,0", "videoTimelapseResolution", "22,1", "videoTimelapseInterval", "0,0", "photoSingleResolution",
            "0,2", "photoSingleScene", "1,0", "photoTimerResolution", "1,1", "photoTimerTime",
            "10,0", "multiBurstResolution", "10,1", "multiBurstRate", "11,0", "multiTimelapseResolution",
            "11,2", "multiTimelapseInterval"};
        for (int i = 0; i < p.length; i += 2) PARAMS.put(p[i], p[i + 1]);
    }

    /** Answers one CGI command: the lines after result=0, or null for a refused one (errcode in err[0]). */
    synchronized String cgi(String cmd, Map<String, String> q, int[] err) {
        requests.add(cmd + (q.isEmpty() ? "" : " " + q));
        if (asleep && !cmd.equals("wakeup")) return null;
        tick();
        StringBuilder r = new StringBuilder();
        switch (cmd) {
            case "getledstate": return "led=" + (state == IDLE ? "on" : "flicker") + "\n";
            case "getsdcardinfo": return "sdstate=" + (sdState == 0 && used() >= total ? 1 : sdState)
                    + "\ntotal=" + (sdState == 2 ? 0 : total) + "\nused=" + used() + "\n";
            case "getbatteryinfo": return "capacity=" + battery + "\nac=" + (ac ? 1 : 0) + "\ncharging=" + (charging ? 1 : 0) + "\n";
            case "getdeviceattr": return "type=" + type + "\nname=" + name + "\nsoftversion=" + softVersion + "\n";
            case "getconfig":
                for (Map.Entry<String, String> e : config.entrySet()) r.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                return r + "wifiSSID=" + ssid + "\ndvName=" + ssid + "\n";
            case "setconfig":
                for (String k : q.keySet()) if (!config.containsKey(k)) { err[0] = BAD_PARAM; return null; }
                if (state != IDLE) { err[0] = BUSY; return null; }
                config.putAll(q);
                return "";
            case "setworkmode":
                if (state != IDLE) { err[0] = BUSY; return null; }
                mode = Integer.parseInt(q.get("mode"));
                tell(0);
                return "";
            case "setparameter": {
                String f = PARAMS.get(q.get("workmode") + "," + q.get("configid"));
                String list = f == null ? null : config.get(f + "Values");
                if (f == null || list != null && !("," + list + ",").contains("," + q.get("value") + ",")) {
                    err[0] = BAD_PARAM;
                    return null;
                }
                config.put(f, q.get("value"));
                if (f.equals("multiBurstResolution")) config.put("multiBurstRateValues", q.get("value").equals("16M") ? "3/1,5/1" : "3/1,5/1,10/1,15/1");
                return "";
            }
            case "getcapability": {
                String f = PARAMS.get(q.get("workmode") + "," + q.get("configid"));
                String list = f == null ? null : config.get(f + "Values");
                if (list == null) { err[0] = BAD_PARAM; return null; }
                return "values=" + list + "\n";
            }
            case "command": {
                int e = command(Integer.parseInt(q.get("cmd")));
                if (e != 0) { err[0] = e; return null; }
                return "";
            }
            case "getfilecount": return "count=" + files.size() + "\n";
            case "getfilelist": {
                int s = Integer.parseInt(q.get("start")), e = Integer.parseInt(q.get("end"));
                if (s < 1 || e < s) { err[0] = BAD_PARAM; return null; }
                for (int i = s; i <= Math.min(e, files.size()); i++) r.append("file=").append(files.get(i - 1)).append('\n');
                return r.toString();
            }
            case "getfileinfo": {
                String n = q.get("name");
                if (n != null && n.endsWith(".LRV")) n = n.substring(0, n.length() - 4) + ".MP4";
                String[] i = info.get(n);
                if (i == null) { err[0] = BAD_PARAM; return null; }
                return "time=" + i[0] + "\ncreate=" + i[1] + "\nsize=" + data.get(n).length + "\n";
            }
            case "deletefile": {
                String n = q.get("name"), base = n.substring(0, Math.max(0, n.length() - 4));
                if (n.endsWith(".LRV")) n = base + ".MP4";
                if (!files.remove(n)) { err[0] = BAD_PARAM; return null; }
                for (String ext : new String[] {".JPG", ".MP4", ".LRV", ".THM"}) data.remove(base + ext);
                info.remove(n);
                return "";
            }
            case "formatsdcard":
                if (sdState == 2) { err[0] = NO_SD; return null; }
                files.clear();
                data.clear();
                info.clear();
                sdState = 0;
                return "";
            case "settime":
                try {
                    Date t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(q.get("time"));
                    clockOffset = t.getTime() - System.currentTimeMillis();
                } catch (Exception ex) {
                    err[0] = BAD_PARAM;
                    return null;
                }
                return "";
            case "restore":
                restore();
                return "";
            case "upgrade":
                if (firmware == null) { err[0] = BAD_PARAM; return null; }
                softVersion = firmwareName.substring(firmwareName.lastIndexOf('_') + 1).replace(".sw", "");
                firmware = null;
                return "";
            case "sleep": asleep = true; return "";
            case "wakeup": asleep = false; return "";
            case "setwifi":
                if (q.get("ssid") == null || q.get("ssid").isEmpty() || q.get("password") == null
                        || q.get("password").length() < 8) { err[0] = BAD_PARAM; return null; }
                ssid = q.get("ssid");
                password = q.get("password");
                return "";
            case "setwifista": staSsid = q.get("ssid"); staPassword = q.get("password"); return "";
            case "setwifiap": staSsid = null; staPassword = null; return "";
            case "getmessage": return messages.isEmpty() ? "" : messages.poll();
            default: err[0] = BAD_PARAM; return null;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s), "BrasaLixCamera client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    private void handle(Socket s) {
        try (Socket sock = s; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
            String req = line(in);
            if (req == null) return;
            String[] parts = req.split(" ");
            int length = 0;
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase("Content-Length")) length = Integer.parseInt(h.substring(i + 1).trim());
            }
            byte[] body = in.readNBytes(length);
            String path = parts[1], query = "";
            if (path.contains("?")) {
                query = path.substring(path.indexOf('?') + 1);
                path = path.substring(0, path.indexOf('?'));
            }
            if (path.equals("/cgi-bin/hi3510/fileupload.cgi")) {
                reply(out, 200, "text/plain", upload(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/cgi-bin/hi3510/") && path.endsWith(".cgi")) {
                Map<String, String> q = new LinkedHashMap<>();
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
                int[] err = {-1};
                String r = cgi(path.substring(16, path.length() - 4), q, err);
                String text = r == null ? "result=-1\nerrcode=" + err[0] + "\n" : "result=0\n" + r;
                reply(out, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/sd/")) {
                byte[] f;
                synchronized (this) {
                    requests.add(parts[0] + " " + path);
                    f = asleep ? null : data.get(path.substring(4));
                }
                if (f == null) reply(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                else reply(out, 200, path.endsWith(".MP4") || path.endsWith(".LRV") ? "video/mp4" : "image/jpeg", f);
            } else {
                reply(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage: drop the connection
        }
    }

    /** The body as UpgradeManager writes it: name="sd"; filename="F"\r\n--B\r\n\r\n<bytes>\r\n--B--\r\n */
    private synchronized String upload(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 512), StandardCharsets.ISO_8859_1);
        int f = head.indexOf("filename=\""), start = head.indexOf("\r\n\r\n");
        String tail = new String(body, Math.max(0, body.length - 100), Math.min(100, body.length), StandardCharsets.ISO_8859_1);
        int end = body.length - (tail.length() - tail.lastIndexOf("\r\n--"));
        requests.add("fileupload");
        if (f < 0 || start < 0 || end < start + 4) return "result=-1\nerrcode=" + BAD_PARAM + "\n";
        firmwareName = head.substring(f + 10, head.indexOf('"', f + 10));
        firmware = java.util.Arrays.copyOfRange(body, start + 4, end);
        return "result=0\n";
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        BrasaLixCamera cam = new BrasaLixCamera(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BrasaLix camera stand-in on 127.0.0.1:" + cam.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null; ) {
            if (l.startsWith("event ")) cam.event(Integer.parseInt(l.substring(6).trim()));
        }
        Thread.currentThread().join();
    }
}
