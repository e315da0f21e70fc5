/*
 * Stand-in for the BrasaLix update server (http://203.0.113.10:8041/firmware/ in
 * com.brasalix.dv.updateapp.UpgradeManager, reached through goaction.update.host): GET
 * /firmware/info.json answers a JSON array with one {"name": ...} per package it holds, and
 * GET /firmware/<name> answers that package. It holds, in memory, an app package
 * (<app>-<version>-<yyyyMMdd>-<chip>.apk) and a camera firmware (<device name>_<version>.<date>.sw).
 * JDK classes only.
 *
 * Run by itself: java stubs/cameras/UpdateServer.java PORT; in a test: new UpdateServer(0).port().
 */
package com.suncoamba.goaction;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves over HTTP on the loopback address a JSON list of package names, and each package's bytes,
 * from an in-memory map seeded with two generated packages. Each connection gets its own thread,
 * which reads one request line and its headers and records the path. It then closes after one
 * response, a 404 for any unknown path.
 */
public class UpdateServer implements Closeable {
    private final ServerSocket server;
    public final Map<String, byte[]> packages = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(int port) throws IOException {
        packages.put("goaction-1.1-20261201-hi3516a.apk", pack("goaction 1.1", 48 * 1024));
        packages.put("himc-brasalix-hi3516a-imx117-liteos-wifi_1.0.3.20261201.sw", pack("firmware 1.0.3", 96 * 1024));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "UpdateServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** A package's bytes: its label, then a counting pattern up to the size. */
    private static byte[] pack(String label, int size) {
        // Package contents are the label and then bytes counting 0-255, not an installable app
        // package or firmware image.
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) i;
        byte[] l = label.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(l, 0, b, 0, l.length);
        return b;
    }

    private String infoJson() {
        StringBuilder sb = new StringBuilder("[");
        synchronized (packages) {
            for (String n : packages.keySet()) sb.append(sb.length() > 1 ? "," : "").append("{\"name\":\"").append(n).append("\"}");
        }
        return sb.append("]").toString();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s), "UpdateServer client").start();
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
            while (true) {
                String h = line(in);
                if (h == null || h.isEmpty()) break;
            }
            String path = req.split(" ")[1];
            requests.add(path);
            byte[] body = path.equals("/firmware/info.json") ? infoJson().getBytes(StandardCharsets.UTF_8)
                    : path.startsWith("/firmware/") ? packages.get(path.substring(10)) : null;
            String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                    : "HTTP/1.1 200 OK\r\nContent-Type: " + (path.endsWith(".json") ? "application/json" : "application/octet-stream")
                    + "\r\nContent-Length: " + body.length + "\r\n";
            out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (body != null) out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateServer srv = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("update server stand-in on 127.0.0.1:" + srv.port());
        Thread.currentThread().join();
    }
}
