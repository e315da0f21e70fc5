/*
 * Stand-in for a SunPlus (iCatch) Wi-Fi camera, for the app's iCatch SDK stand-in
 * (stubs/sdk/com/icatch/wificam/customer/ICatchWificamSession.java, whose top comment gives the protocol: text lines
 * over TCP). JDK classes only. Run it by itself with `java stubs/cameras/SunPlusCamera.java PORT` and point the app at
 * it with -Dgoaction.sunplus.host=127.0.0.1:PORT; a test starts it with `new SunPlusCamera(0)` and reads `port()`.
 * State in memory: the supported property codes (20497 DateTime, 20511 firmware version), the property values written,
 * the firmware version, the open sessions and the preview state. Live-view frames are JPEGs drawn with a frame count.
 */
package com.suncoamba.goaction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Answers a line-based text protocol over TCP on the loopback address. A daemon thread accepts
 * connections and serves each one on its own thread. Each connection must send HELLO before any
 * other command is answered. HAS and SET act only on property codes in supported, and VERSION
 * needs code 20511 there. FRAME returns a length line and then a JPEG, but only while preview is
 * on. A malformed property code drops the connection, and closing an opened session turns the
 * shared preview flag off for every session.
 */
public class SunPlusCamera {

    public final Set<Integer> supported = ConcurrentHashMap.newKeySet();
    public final Map<Integer, String> properties = new ConcurrentHashMap<>();
    public volatile String version = "SP-1.0.0";
    public volatile boolean previewOn;
    public final AtomicInteger sessions = new AtomicInteger();
    public final AtomicInteger frames = new AtomicInteger();
    /** Prints what the app asks for (when run by itself). */
    public volatile boolean verbose;
    private final ServerSocket server;

    public SunPlusCamera(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        supported.add(20497);
        supported.add(20511);
        Thread t = new Thread(this::accept, "SunPlusCamera");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "SunPlusCamera session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        boolean open = false;
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            OutputStream out = c.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (verbose && !line.equals("FRAME")) System.out.println("< " + line);
                String[] p = line.trim().split(" ", 3);
                if (p[0].equals("HELLO")) {
                    open = true;
                    sessions.incrementAndGet();
                    reply(out, "OK SunPlus");
                } else if (!open) {
                    reply(out, "ERR no session");
                } else if (p[0].equals("PING")) {
                    reply(out, "OK");
                } else if (p[0].equals("HAS") && p.length > 1) {
                    reply(out, supported.contains(Integer.valueOf(p[1])) ? "OK 1" : "OK 0");
                } else if (p[0].equals("SET") && p.length > 2 && supported.contains(Integer.valueOf(p[1]))) {
                    properties.put(Integer.valueOf(p[1]), p[2]);
                    reply(out, "OK");
                } else if (p[0].equals("VERSION") && supported.contains(20511)) {
                    reply(out, "OK " + version);
                } else if (p[0].equals("PREVIEW") && p.length > 1) {
                    previewOn = p[1].equals("ON");
                    reply(out, "OK");
                } else if (p[0].equals("FRAME") && previewOn) {
                    byte[] jpeg = frame(frames.incrementAndGet());
                    if (verbose && frames.get() % 50 == 1) System.out.println("live view: frame " + frames.get());
                    reply(out, "OK " + jpeg.length);
                    out.write(jpeg);
                    out.flush();
                } else if (p[0].equals("BYE")) {
                    reply(out, "OK");
                    break;
                } else {
                    reply(out, "ERR " + (p[0].equals("FRAME") ? "preview off" : "unknown"));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // the app went away
        }
        if (open) {
            previewOn = false;
            sessions.decrementAndGet();
            if (verbose) System.out.println("session closed");
        }
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private static byte[] frame(int n) throws IOException {
        // Each frame is a drawn 160x120 picture of the running count, not captured camera video.
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(30, 90, 160));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString("SunPlus live " + n, 10, 60);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        SunPlusCamera cam = new SunPlusCamera(args.length > 0 ? Integer.parseInt(args[0]) : 15740);
        cam.verbose = true;
        System.out.println("SunPlus stand-in camera on 127.0.0.1:" + cam.port());
        Thread.currentThread().join();
    }
}
