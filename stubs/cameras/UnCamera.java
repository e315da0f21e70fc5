/*
 * Stand-in for a UN (Allwinner) Wi-Fi camera, as the UN device SDK stand-in (stubs/sdk/com/softwinner/un/tool)
 * and the app reach it at goaction.un.host. JDK only; run by itself: java stubs/cameras/UnCamera.java PORT
 *
 * UDP on PORT: frames "int type, int sid, int flags, int len, payload" (little-endian), answered to the sender,
 * flags bit 0 on every frame of a reply but the last. Search 12321 -> 12322 (UID[20] IP[16]); connect 12288
 * (uid[20] password[20]) -> 12289 with a new sid, or 12290; an ioctrl T of a session -> T+1 (payloads as in
 * UNIOCtrlDefs): 41012 config (firmware_version[32], work_mode, record_status, video_resolution), 41002 SD card
 * (total, remain MB), 40997 file list pages (totalCnt, currentIndex, len, "<path>:<bytes>;"...), 41032 a file's
 * .bmp thumbnail path, 41004 delete a file, 41018 record [1 start / 0 stop], 41030 take a photo, the set_cmd
 * settings (41048 mode 1-10, 40961 video resolution, ...), anything else an empty reply.
 * TCP on PORT: HTTP GET of the card's files and thumbnails; RTSP DESCRIBE of /live (the live view, held open).
 * The camera starts with an empty card; photos (JPEG) and videos are made by the commands above.
 */
package com.suncoamba.goaction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Serves UDP and TCP on one loopback port number, each through a daemon thread. The UDP thread
 * decodes little-endian frames and hands them to answer, which handles search and connect. It
 * accepts other commands only under the sid that the latest connect handed out, then logs them and
 * passes them to ioctrl. ioctrl edits the in-memory card, settings and recording clock, and
 * replies with type+1; the file list is sent as flagged pages. TCP serves HTTP reads of card files
 * and of thumbnails drawn on demand, and counts RTSP viewers of /live. answer, capture and the
 * accessors share the object lock.
 */
public class UnCamera {
    public static final String UID = "UNCAM0001", PASSWORD = "12345", FIRMWARE = "UN-V1.0";
    static final int TOTAL_MB = 8192, PAGE_BYTES = 512, MODE = 41048, RESOLUTION = 40961;
    /** the set_cmd settings the app acknowledges (reply types 40962 ... 41049) */
    static final List<Integer> SETTINGS = Arrays.asList(40961, 40963, 40965, 40967, 41028, 41034, 41036, 41038, 41048);

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Map<String, byte[]> files = new LinkedHashMap<>(); // path -> bytes, oldest first
    private final Map<Integer, Integer> settings = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private int nextSid = 1 + new java.util.Random().nextInt(30000), sessions;
    private long recordStart = -1;
    private volatile int liveViewers;
    private boolean print;

    public UnCamera(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port, 50, lo);
        udp = new DatagramSocket(tcp.getLocalPort(), lo);
        settings.put(MODE, 1);
        settings.put(RESOLUTION, 0);
        daemon(this::serveUdp);
        daemon(this::serveTcp);
    }

    public static void main(String[] args) throws Exception {
        UnCamera cam = new UnCamera(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        cam.print = true;
        System.out.println("UN camera on 127.0.0.1:" + cam.port() + " (UDP and TCP)");
        Thread.currentThread().join();
    }

    public int port() { return tcp.getLocalPort(); }

    public void stop() throws Exception { tcp.close(); udp.close(); }

    /** "type" or "type:value" of each ioctrl received, and "DESCRIBE path" / "GET path" on TCP. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    public synchronized List<String> paths() { return new ArrayList<>(files.keySet()); }

    public synchronized int setting(int type) { return settings.get(type); }

    public synchronized boolean recording() { return recordStart >= 0; }

    public int liveViewers() { return liveViewers; }

    /** The camera's own shutter: a photo ("jpg") or a video ("mp4") of these seconds on the card; its path. */
    public synchronized String capture(String ext, long seconds) throws Exception {
        String path = newPath(ext);
        // A video is only zero bytes, 64 KiB per second, so a 3 s video is 196608 bytes and not a
        // playable MP4. A photo is a plain dark-gray 640x480 JPEG.
        files.put(path, ext.equals("jpg") ? image(640, 480, "jpg") : new byte[(int) seconds * 64 * 1024]);
        return path;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "UnCamera");
        t.setDaemon(true);
        t.start();
    }

    // ---- UDP: search, connect, ioctrl ----

    private void serveUdp() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                int type = in.getInt(), sid = in.getInt();
                in.getInt();
                byte[] data = new byte[Math.min(in.getInt(), in.remaining())];
                in.get(data);
                for (byte[] f : answer(type, sid, data)) udp.send(new DatagramPacket(f, f.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private synchronized List<byte[]> answer(int type, int sid, byte[] data) throws Exception {
        List<byte[]> out = new ArrayList<>();
        if (type == 12321) {
            ByteBuffer rec = ByteBuffer.allocate(36);
            rec.put(Arrays.copyOf(UID.getBytes(StandardCharsets.UTF_8), 20));
            rec.put(Arrays.copyOf(udp.getLocalAddress().getHostAddress().getBytes(StandardCharsets.UTF_8), 16));
            out.add(frame(12322, -1, 0, rec.array()));
            note("search");
        } else if (type == 12288) {
            boolean ok = UID.equals(text(data, 0, 20)) && PASSWORD.equals(text(data, 20, 20));
            note("connect " + text(data, 0, 20) + (ok ? " sid " + nextSid : " refused"));
            out.add(ok ? frame(12289, sessions = nextSid++, 0, new byte[0]) : frame(12290, -1, 0, new byte[0]));
        } else if (sid != sessions || sid <= 0) {
            note("refused " + type);
        } else {
            int value = data.length >= 4 ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
            note(data.length == 4 ? type + ":" + value : data.length == 256 ? type + ":" + text(data, 0, 256) : "" + type);
            ioctrl(type, sid, value, data, out);
        }
        return out;
    }

    private void ioctrl(int type, int sid, int value, byte[] data, List<byte[]> out) throws Exception {
        byte[] reply = new byte[0];
        if (type == 41012) {
            reply = le(44).put(Arrays.copyOf(FIRMWARE.getBytes(StandardCharsets.UTF_8), 32))
                    .putInt(settings.get(MODE)).putInt(recording() ? 1 : 0).putInt(settings.get(RESOLUTION)).array();
        } else if (type == 41002) {
            long used = 0;
            for (byte[] b : files.values()) used += b.length;
            reply = le(8).putInt(TOTAL_MB).putInt((int) (TOTAL_MB - used / (1024 * 1024))).array();
        } else if (type == 40997) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, byte[]> e : files.entrySet()) text.append(e.getKey()).append(':').append(e.getValue().length).append(';');
            byte[] all = text.toString().getBytes(StandardCharsets.UTF_8);
            int pages = Math.max(1, (all.length + PAGE_BYTES - 1) / PAGE_BYTES);
            for (int i = 0; i < pages; i++) {
                byte[] part = Arrays.copyOfRange(all, Math.min(all.length, i * PAGE_BYTES), Math.min(all.length, (i + 1) * PAGE_BYTES));
                out.add(frame(40998, sid, i < pages - 1 ? 1 : 0, le(12 + part.length).putInt(pages).putInt(i).putInt(part.length).put(part).array()));
            }
            return;
        } else if (type == 41032) {
            String path = text(data, 0, 256);
            reply = Arrays.copyOf(files.containsKey(path) ? thumbPath(path).getBytes(StandardCharsets.UTF_8) : new byte[0], 256);
        } else if (type == 41004) {
            files.remove(text(data, 0, 256));
        } else if (type == 41018) {
            if (value == 1 && recordStart < 0) {
                recordStart = System.currentTimeMillis();
            } else if (value == 0 && recordStart >= 0) {
                long seconds = Math.max(1, (System.currentTimeMillis() - recordStart) / 1000);
                recordStart = -1;
                capture("mp4", seconds);
            }
        } else if (type == 41030) {
            capture("jpg", 0);
        } else if (SETTINGS.contains(type) && data.length == 4) {
            settings.put(type, value);
        }
        out.add(frame(type + 1, sid, 0, reply));
    }

    private void note(String line) {
        log.add(line);
        if (print) System.out.println(line);
    }

    private String newPath(String ext) {
        long t = System.currentTimeMillis();
        String path;
        do {
            path = "/DCIM/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(t)) + "." + ext;
            t += 1000;
        } while (files.containsKey(path));
        return path;
    }

    private static String thumbPath(String path) { return path.substring(0, path.lastIndexOf('.')) + ".bmp"; }

    private static byte[] image(int w, int h, String format) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    private static byte[] frame(int type, int sid, int flags, byte[] payload) {
        return le(16 + payload.length).putInt(type).putInt(sid).putInt(flags).putInt(payload.length).put(payload).array();
    }

    private static String text(byte[] data, int off, int len) {
        int end = off;
        while (end < Math.min(data.length, off + len) && data[end] != 0) end++;
        return new String(data, Math.min(off, data.length), Math.max(0, end - off), StandardCharsets.UTF_8);
    }

    // ---- TCP: HTTP files and thumbnails, RTSP live view ----

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon(() -> serve(s));
            } catch (Exception e) {
                if (!tcp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] req = String.valueOf(in.readLine()).split(" ");
            while (!String.valueOf(in.readLine()).isEmpty()) { /* headers */ }
            OutputStream out = sock.getOutputStream();
            if (req.length < 3) return;
            String path = req[1].replaceFirst("^[a-z]+://[^/]+", "");
            synchronized (this) { note(req[0] + " " + path); }
            if (req[2].startsWith("RTSP")) {
                boolean live = req[0].equals("DESCRIBE") && path.equals("/live");
                byte[] sdp = "v=0\r\ns=UN live\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n".getBytes(StandardCharsets.US_ASCII);
                // CSeq is always 1 here rather than the request's value, which RTSP expects to be
                // echoed.
                out.write(((live ? "RTSP/1.0 200 OK" : "RTSP/1.0 404 Not Found") + "\r\nCSeq: 1\r\nContent-Type: application/sdp\r\nContent-Length: "
                        + (live ? sdp.length : 0) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (!live) return;
                out.write(sdp);
                out.flush();
                // After DESCRIBE no SETUP or PLAY is handled and no RTP video is ever sent, unlike
                // a real live stream. The open connection only counts a viewer until the client
                // closes it.
                liveViewers++;
                try {
                    while (in.read() >= 0) { /* the view lasts while the player keeps the connection */ }
                } finally {
                    liveViewers--;
                }
                return;
            }
            byte[] body;
            synchronized (this) {
                body = files.get(path);
                if (body == null && path.endsWith(".bmp")) {
                    for (String p : files.keySet()) if (thumbPath(p).equals(path)) body = image(160, 90, "bmp");
                }
            }
            String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".bmp") ? "image/bmp" : "video/mp4";
            out.write(((body != null ? "HTTP/1.1 200 OK\r\nContent-Type: " + type : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
                    + (body != null ? body.length : 0) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (body != null && req[0].equals("GET")) out.write(body);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }
}
