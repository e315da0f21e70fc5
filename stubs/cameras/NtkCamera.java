/*
 * Stand-in for an NTK (Novatek) Wi-Fi camera, the cameraType 8 family (com.tortetec). Like the camera it
 * answers HTTP GET "/?custom=1&cmd=NNNN[&par=N][&str=S]" (also on "/test.htm") with XML, serves the card's
 * files under their paths (A:\CARDV\PHOTO\x.JPG is /CARDV/PHOTO/x.JPG), answers RTSP DESCRIBE on the same
 * port for the live-view links it reports (cmd 2019), and pushes notifications (<Status>code</Status>) to
 * every client of its notification port, which is its HTTP port + 3253 (the camera's 80 -> 3333).
 * Everything comes from a small state in memory: mode, settings, recording, battery, free space, files.
 * JDK only. Run by itself: java stubs/cameras/NtkCamera.java PORT; each line typed on stdin is pushed as a
 * notification code (6 power off, 1 motion, -9 slow card, 7 removed by other); "off" switches it off.
 */
package com.suncoamba.goaction;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

public class NtkCamera implements Closeable {
    public static final int NOTIFY_OFFSET = 3333 - 80;

    private final ServerSocket http;
    private final ServerSocket events;
    private final List<Socket> listeners = new ArrayList<>();
    /** Requests received (HTTP path and query, "RTSP url"), oldest first. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    // state
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String[]> menu = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>(); // FPATH -> bytes, oldest first
    private final Map<String, String> times = new HashMap<>();
    private final Map<String, Long> costs = new HashMap<>();
    private int mode = 1;              // 0 photo, 1 movie, 2 playback
    private long recordingSince = -1;  // ms, -1 when not recording
    private long freeBytes = 8L << 30;
    private String battery = "0";
    private int shot;

    private static final String[] MOVIE_SIZES = {"1920x1080P60", "1920x1080P30", "1280x720P60", "848x480P30"};
    private static final int[] MOVIE_RATE = {3 << 20, 2 << 20, 3 << 19, 1 << 19}; // bytes a second
    private static final int[] PHOTO_SIDE = {4032, 3264, 2592, 640};

    public NtkCamera(int port) throws IOException {
        ServerSocket h = null, e = null;
        for (int tries = 0; e == null; tries++) {
            h = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            try {
                e = new ServerSocket(h.getLocalPort() + NOTIFY_OFFSET, 50, InetAddress.getLoopbackAddress());
            } catch (IOException busy) {
                h.close();
                if (port != 0 || tries > 20) throw busy;
            }
        }
        http = h;
        events = e;
        menu.put("1002", new String[] {"Photo Size", "12M 4032x3024", "8M 3264x2448", "5M 2592x1944", "VGA 640x480"});
        menu.put("2003", new String[] {"Cyclic Record", "OFF", "3 Minutes", "5 Minutes", "10 Minutes"});
        menu.put("2004", new String[] {"WDR", "OFF", "ON"});
        menu.put("2005", new String[] {"Exposure", "+2.0", "+5/3", "+4/3", "+1.0", "+2/3", "+1/3", "+0.0",
                "-1/3", "-2/3", "-1.0", "-4/3", "-5/3", "-2.0"});
        menu.put("2007", new String[] {"Record Audio", "OFF", "ON"});
        menu.put("2008", new String[] {"Date Imprint", "OFF", "ON"});
        menu.put("2011", new String[] {"G-Sensor", "OFF", "Low", "Middle", "High"});
        menu.put("2012", new String[] {"Auto Recording", "OFF", "ON"});
        menu.put("3007", new String[] {"Auto Power Off", "OFF", "1 Minutes", "3 Minutes", "5 Minutes"});
        menu.put("3008", new String[] {"Language", "English", "Deutsch", "Francais"});
        menu.put("3009", new String[] {"TV Format", "NTSC", "PAL"});
        menu.put("9987", new String[] {"Photo Quality", "Fine", "Normal", "Economy"});
        menu.put("9988", new String[] {"Continue Shot", "OFF", "3", "5", "10"});
        reset();
        thread(() -> { while (!http.isClosed()) { Socket s = http.accept(); thread(() -> serve(s)); } });
        thread(() -> { while (!events.isClosed()) { Socket s = events.accept(); synchronized (listeners) { listeners.add(s); } } });
    }

    public int port() {
        return http.getLocalPort();
    }

    /** Settings back to the factory values (also cmd 3011). */
    public synchronized void reset() {
        settings.clear();
        settings.put("2002", "1");
        for (String cmd : menu.keySet()) settings.put(cmd, cmd.equals("2005") ? "6" : "0");
    }

    /** Pushes a notification code to every connected client. */
    public void notifyCode(String code) {
        byte[] msg = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>3020</Cmd>\n<Status>" + code
                + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
        synchronized (listeners) {
            for (Iterator<Socket> it = listeners.iterator(); it.hasNext(); ) {
                Socket s = it.next();
                try { s.getOutputStream().write(msg); s.getOutputStream().flush(); } catch (IOException e) { it.remove(); }
            }
        }
    }

    public synchronized int listeners() {
        synchronized (listeners) { return listeners.size(); }
    }

    public synchronized String setting(String cmd) {
        return settings.get(cmd);
    }

    public synchronized boolean recording() {
        return recordingSince >= 0;
    }

    public synchronized List<String> files() {
        return new ArrayList<>(files.keySet());
    }

    @Override
    public void close() throws IOException {
        http.close();
        events.close();
        synchronized (listeners) { for (Socket s : listeners) s.close(); }
    }

    // ---- protocol ----

    private void serve(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            String[] req = line.split(" ");
            while ((line = in.readLine()) != null && !line.isEmpty()) { /* headers */ }
            OutputStream out = sock.getOutputStream();
            requests.add(req.length > 2 && req[2].startsWith("RTSP") ? "RTSP " + req[1] : req[1]);
            // Only the first request line is answered, always with CSeq 1 and the same SDP, and
            // the connection is then held until the client closes it, with no reply to SETUP or
            // PLAY and no RTP sent; an RTSP server echoes each request's CSeq and streams after
            // PLAY, so no live picture reaches a player here.
            if (req.length > 2 && req[2].startsWith("RTSP")) { // live view: describe, then hold the stream
                String sdp = "v=0\r\ns=NTK live\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
                out.write(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: application/sdp\r\nContent-Length: "
                        + sdp.length() + "\r\n\r\n" + sdp).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                while (in.read() >= 0) { /* until the player goes */ }
                return;
            }
            URI uri = URI.create(req[1]);
            Map<String, String> q = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String kv : uri.getRawQuery().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "ISO-8859-1"));
                }
            }
            byte[] body;
            String type = "application/json";
            int code = 200;
            if (q.containsKey("cmd")) {
                String local = sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort();
                body = command(q.get("cmd"), q.get("par"), q.get("str"), local).getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (this) { body = files.get("A:" + uri.getPath().replace('/', '\\')); }
                type = "application/octet-stream";
                if (body == null) { code = 404; body = new byte[0]; }
            }
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!req[0].equals("HEAD")) out.write(body);
            out.flush();
        } catch (Exception e) {
            // client gone
        }
    }

    private synchronized String command(String cmd, String par, String str, String local) throws IOException {
        switch (cmd) {
            case "3001": // mode: leaving movie mode ends a recording
                if (par == null || !par.matches("[012]")) return status(cmd, "-1");
                if (!par.equals("1")) stopRecording();
                mode = Integer.parseInt(par);
                return status(cmd, "0");
            case "3012":
                return "<Function><Cmd>3012</Cmd><Status>0</Status><String>NT96660 GoAction stand-in 1.0</String></Function>";
            case "2019":
                return "<LIST><MovieLiveViewLink>rtsp://" + local + "/xxx.mov</MovieLiveViewLink><MovieProtocol>RTSP</MovieProtocol>"
                        + "<PhotoLiveViewLink>rtsp://" + local + "/xxx.jpg</PhotoLiveViewLink><PhotoProtocol>RTSP</PhotoProtocol></LIST>";
            case "3016":
                return status(cmd, "0");
            case "3019":
                return value(cmd, battery);
            case "3030": {
                StringBuilder sb = new StringBuilder("<LIST>");
                for (int i = 0; i < MOVIE_SIZES.length; i++) {
                    String n = MOVIE_SIZES[i];
                    sb.append("<Item><Name>").append(n).append("</Name><Index>").append(i).append("</Index><Size>")
                            .append(n, 0, n.indexOf('P')).append("</Size><FrameRate>").append(n.substring(n.indexOf('P') + 1))
                            .append("</FrameRate><Type>1</Type></Item>");
                }
                return sb.append("</LIST>").toString();
            }
            case "3014": {
                StringBuilder sb = new StringBuilder("<Function>");
                for (Map.Entry<String, String> e : settings.entrySet())
                    sb.append("<Cmd>").append(e.getKey()).append("</Cmd><Status>").append(e.getValue()).append("</Status>");
                return sb.append("</Function>").toString();
            }
            case "3031": {
                StringBuilder sb = new StringBuilder("<LIST>");
                for (Map.Entry<String, String[]> e : menu.entrySet()) {
                    sb.append("<Item><Name>").append(e.getValue()[0]).append("</Name><Cmd>").append(e.getKey()).append("</Cmd><MenuList>");
                    for (int i = 1; i < e.getValue().length; i++)
                        sb.append("<Option><Index>").append(i - 1).append("</Index><Id>").append(e.getValue()[i]).append("</Id></Option>");
                    sb.append("</MenuList></Item>");
                }
                return sb.append("</LIST>").toString();
            }
            case "2009":
                return value(cmd, String.valueOf(freeBytes / MOVIE_RATE[Integer.parseInt(settings.get("2002"))]));
            case "1003":
                return value(cmd, String.valueOf(freeBytes / photoBytes()));
            case "3017":
                return value(cmd, String.valueOf(freeBytes));
            case "3024":
                return value(cmd, "1");
            case "2016":
                return value(cmd, String.valueOf(recording() ? (System.currentTimeMillis() - recordingSince) / 1000 : 0));
            case "1001": { // a photo, or as many as the burst setting says
                if (mode != 0) return status(cmd, "-1");
                String[] burst = menu.get("9988");
                int n = settings.get("9988").equals("0") ? 1 : Integer.parseInt(burst[Integer.parseInt(settings.get("9988")) + 1]);
                String last = null;
                for (int i = 0; i < n && freeBytes > photoBytes(); i++) last = add("PHOTO", "JPG", jpeg(), photoBytes());
                if (last == null) return status(cmd, "-5");
                return "<Function><Cmd>1001</Cmd><Status>0</Status><File><NAME>" + last.substring(last.lastIndexOf('\\') + 1)
                        + "</NAME><FPATH>" + last + "</FPATH></File><FREEPICNUM>" + freeBytes / photoBytes() + "</FREEPICNUM></Function>";
            }
            case "2001":
                if ("1".equals(par)) {
                    if (mode != 1 || recording()) return status(cmd, "-1");
                    recordingSince = System.currentTimeMillis();
                } else {
                    if (!recording()) return status(cmd, "-1");
                    stopRecording();
                }
                return status(cmd, "0");
            case "2002":
                if (par == null || !par.matches("\\d") || Integer.parseInt(par) >= MOVIE_SIZES.length) return status(cmd, "-1");
                settings.put(cmd, par);
                return status(cmd, "0");
            case "2015": // live view off/on around a size change
                return status(cmd, "0");
            case "3015": {
                StringBuilder sb = new StringBuilder("<LIST>");
                if (!files.isEmpty()) { // the list's own NAME, as in the reply the app documents, is the first file's
                    String first = files.keySet().iterator().next();
                    sb.append("<NAME>").append(first.substring(first.lastIndexOf('\\') + 1)).append("</NAME>");
                }
                sb.append("<ALLFile>");
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    String p = e.getKey();
                    sb.append("<File><NAME>").append(p.substring(p.lastIndexOf('\\') + 1)).append("</NAME><FPATH>").append(p)
                            .append("</FPATH><SIZE>").append(e.getValue().length).append("</SIZE><TIMECODE>").append(times.get(p).replace(' ', ','))
                            .append("</TIMECODE><TIME>").append(times.get(p)).append("</TIME></File>");
                }
                return sb.append("</ALLFile></LIST>").toString();
            }
            case "4003": {
                if (str == null || files.remove(str) == null) return status(cmd, "-1");
                freeBytes += costs.remove(str);
                return status(cmd, "0");
            }
            case "4004":
            case "3010": // delete all, format
                for (long c : costs.values()) freeBytes += c;
                files.clear();
                costs.clear();
                return status(cmd, "0");
            case "3011":
                reset();
                return status(cmd, "0");
            case "3005": case "3006": case "3021":
                return status(cmd, "0");
            default:
                if (!menu.containsKey(cmd)) return status(cmd, "-256");
                if (par == null || !par.matches("\\d+") || Integer.parseInt(par) >= menu.get(cmd).length - 1) return status(cmd, "-1");
                settings.put(cmd, par);
                return status(cmd, "0");
        }
    }

    private static String status(String cmd, String status) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n</Function>";
    }

    private static String value(String cmd, String value) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>0</Status>\n<Value>" + value + "</Value>\n</Function>";
    }

    private int photoBytes() {
        int side = PHOTO_SIDE[Integer.parseInt(settings.get("1002"))];
        return side * side * 3 / 4 / 4; // a quarter byte a pixel
    }

    private void stopRecording() {
        if (recordingSince < 0) return;
        long ms = Math.max(1000, System.currentTimeMillis() - recordingSince);
        recordingSince = -1;
        add("MOVIE", "MP4", mp4(ms), ms * MOVIE_RATE[Integer.parseInt(settings.get("2002"))] / 1000);
    }

    /** Stores a new file of the card (taking cost bytes of its space), named by the clock; returns its FPATH. */
    private String add(String folder, String ext, byte[] data, long cost) {
        Date now = new Date();
        String path = "A:\\CARDV\\" + folder + "\\" + new SimpleDateFormat("yyyy_MMdd_HHmmss").format(now) + "_" + String.format("%03d", ++shot) + "." + ext;
        files.put(path, data);
        costs.put(path, cost);
        times.put(path, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now));
        freeBytes -= cost;
        return path;
    }

    /**
     * The photo is a colour gradient a sixteenth of the configured side, e.g. 4032 gives 252x189
     * pixels, while free space is charged photoBytes, so the stored file is far smaller than a
     * real capture of that resolution.
     */
    private byte[] jpeg() {
        int side = PHOTO_SIDE[Integer.parseInt(settings.get("1002"))] / 16;
        BufferedImage img = new BufferedImage(side, side * 3 / 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, (x * 255 / side) << 16 | (y * 255 / img.getHeight()) << 8 | shot * 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** An MP4 file of ms: ftyp, a movie header with its duration, and the recorded bytes in mdat. */
    private byte[] mp4(long ms) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeInt(20); d.writeBytes("ftypisom"); d.writeInt(512); d.writeBytes("isom");
            d.writeInt(8 + 108); d.writeBytes("moov");
            d.writeInt(108); d.writeBytes("mvhd"); d.writeInt(0); d.writeInt(0); d.writeInt(0);
            d.writeInt(1000); d.writeInt((int) ms); d.writeInt(0x00010000); d.writeShort(0x0100); d.write(new byte[10]);
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int m : matrix) d.writeInt(m);
            d.write(new byte[24]); d.writeInt(2);
            // mdat holds zeros, a sixty-fourth of the bytes charged against free space, capped at
            // 4 MiB: 10 s at size index 1 (2 MiB a second) costs 20971520 bytes but writes 327680
            // zero bytes, so the SIZE in the file list is the stored length, not the cost.
            int data = (int) Math.min(ms * MOVIE_RATE[Integer.parseInt(settings.get("2002"))] / 1000 / 64, 4 << 20);
            d.writeInt(8 + data); d.writeBytes("mdat"); d.write(new byte[data]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    private interface Io { void run() throws Exception; }

    private static void thread(Io body) {
        Thread t = new Thread(() -> { try { body.run(); } catch (Exception e) { /* closed */ } }, "ntk-camera");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        NtkCamera cam = new NtkCamera(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("NTK stand-in camera on 127.0.0.1:" + cam.port() + ", notifications on "
                + (cam.port() + NOTIFY_OFFSET) + " (type a code to push it)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("off")) { cam.close(); return; } // switched off: no more answers
            if (!line.trim().isEmpty()) cam.notifyCode(line.trim());
        }
        while (true) Thread.sleep(60000); // stdin closed (started with &): keep serving
    }
}
