/*
 * Stand-in for the iCatch Wi-Fi camera SDK's camera session (com.icatch.wificam.customer), a vendor SDK with native
 * code (PTP/IP commands, RTP live view) that cannot be had. It opens a session to a stand-in SunPlus camera and
 * speaks this plain protocol to it over one TCP connection (UTF-8 text lines ending in '\n'; one request line, one
 * reply line "OK [value]" or "ERR <reason>"):
 *
 *   HELLO               -> OK <camera name>        opens the session
 *   PING                -> OK                      the camera still answers
 *   HAS <code>          -> OK 1 | OK 0             is the property (PTP code, e.g. 20497 DateTime) supported
 *   SET <code> <value>  -> OK                      writes a property (20497: phone clock as yyyyMMdd'T'HHmmss.S)
 *   VERSION             -> OK <firmware version>
 *   PREVIEW ON|OFF      -> OK                      starts / stops the live view
 *   FRAME               -> OK <n>, then n bytes:   the latest live-view frame, a JPEG (ERR while preview is off)
 *   BYE                 -> OK                      closes the session; the camera then closes the connection
 *
 * The camera is reached at the System property goaction.sunplus.host (host[:port]); without it, at the address
 * the app passes (the Wi-Fi gateway). The port defaults to 15740. A session opens only while the camera answers.
 */
package com.icatch.wificam.customer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ICatchWificamSession {

    private static final int DEFAULT_PORT = 15740;
    private static final int TIMEOUT_MS = 3000;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /** Opens the session to the camera; false when it does not answer. */
    public synchronized boolean prepareSession(String ip) {
        destroySession();
        String target = System.getProperty("goaction.sunplus.host", ip);
        if (target == null || target.length() == 0) {
            return false;
        }
        String host = target;
        int port = DEFAULT_PORT;
        int colon = target.lastIndexOf(':');
        if (colon > 0) {
            host = target.substring(0, colon);
            port = Integer.parseInt(target.substring(colon + 1));
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            if (request("HELLO") != null) {
                return true;
            }
        } catch (IOException e) {
            ICatchWificamLog.getInstance().log(false, "connect " + target + ": " + e);
        }
        destroySession();
        return false;
    }

    public synchronized boolean checkConnection() {
        return request("PING") != null;
    }

    public synchronized boolean supportsProperty(int code) {
        return "1".equals(request("HAS " + code));
    }

    public synchronized boolean setPropertyValue(int code, String value) {
        return request("SET " + code + " " + value) != null;
    }

    /** The camera's firmware version, or null when it gives none. */
    public synchronized String getFirmwareVersion() {
        return request("VERSION");
    }

    public synchronized boolean startPreview() {
        return request("PREVIEW ON") != null;
    }

    public synchronized boolean stopPreview() {
        return request("PREVIEW OFF") != null;
    }

    /** The latest live-view frame (JPEG bytes), or null when there is none. */
    public synchronized byte[] getPreviewFrame() {
        String len = request("FRAME");
        if (len == null) {
            return null;
        }
        try {
            int n = Integer.parseInt(len.trim());
            byte[] frame = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(frame, off, n - off);
                if (r < 0) {
                    throw new IOException("closed");
                }
                off += r;
            }
            ICatchWificamLog.getInstance().log(true, "frame " + n + " bytes");
            return frame;
        } catch (IOException | NumberFormatException e) {
            ICatchWificamLog.getInstance().log(true, "frame: " + e);
            destroySession();
            return null;
        }
    }

    public synchronized void destroySession() {
        if (socket == null) {
            return;
        }
        if (!socket.isClosed()) {
            request("BYE");
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already gone
        }
        socket = null;
        in = null;
        out = null;
    }

    /** Sends one request line; returns the reply's value ("" when none), or null on ERR or a broken session. */
    private String request(String line) {
        if (socket == null) {
            return null;
        }
        ICatchWificamLog log = ICatchWificamLog.getInstance();
        try {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
            String reply = readLine();
            log.log(false, line + " -> " + reply);
            if (reply == null) {
                throw new IOException("closed");
            }
            if (reply.equals("OK")) {
                return "";
            }
            if (reply.startsWith("OK ")) {
                return reply.substring(3);
            }
            return null;
        } catch (IOException e) {
            log.log(false, line + ": " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
            socket = null;
            return null;
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            b.write(c);
        }
        return b.toString("UTF-8").trim();
    }
}
