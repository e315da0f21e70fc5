/*
 * Thin Java wrapper over native socket calls for one of two pipe types, command or data. Each
 * public method forwards to a native function and turns a negative return code into an IOException
 * that carries the code, so callers see either a non-negative count or an exception. disconnect
 * alone returns the raw code.
 */
package com.ralvelix.lib.net;

import java.io.IOException;

public class Ants360Socket {

    public static final boolean SUCCESS = false;

    /**
     * Negative codes that native calls may return. The wrappers throw on any value below zero
     * rather than matching these one by one.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NULL_PTR = -10000;
    public static final int ERROR_INVALID_JNISOCKET = -9999;
    public static final int ERROR_NULL_SOCKET = -9998;
    public static final int ERROR_CONNECT_FAILED = -9997;
    public static final int ERROR_WRITE_BEEN_CANCELED = -9996;
    public static final int ERROR_READ_BEEN_CANCELED = -9995;
    public static final int ERROR_PEER_CLOSED = -9994;
    public static final int ERROR_END = -9993;

    public static final int PIPE_COMMAND = 0;
    public static final int PIPE_DATA = 1;

    public int mNativeSocket;

    private int mType = -1;

    public Ants360Socket(int pipe_type) {
        mType = pipe_type;
    }

    public int available() throws IOException {
        int ready = _available();
        if (ready < 0) {
            throw new IOException("ready error" + ready);
        }
        return ready;
    }

    public void connect() throws IOException {
        // A type of -1 arises only if the caller passed it, and connect then returns without
        // initializing anything.
        if (mType == -1) {
            return;
        }
        int result = _init(mType);
        if (result < 0) {
            throw new IOException("connection error:" + result);
        }
    }

    public int disconnect() {
        return _destroy();
    }

    public int getType() {
        return mType;
    }

    public boolean ready() throws IOException {
        int ready = _available();
        if (ready < 0) {
            throw new IOException("ready error" + ready);
        }
        // Same check as available, reduced to whether any bytes are waiting.
        return ready > 0;
    }

    public int receive(byte[] data) throws IOException {
        int len = _receive(data);
        if (len < 0) {
            throw new IOException("connection error:" + len);
        }
        return len;
    }

    public void send(byte[] data, int len) throws IOException {
        int result = _send(data, len);
        if (result < 0) {
            throw new IOException("connection error:" + result);
        }
    }

    // native-method
    private native int _init(int type);

    private native int _destroy();

    private native int _send(byte[] data, int len);

    private native int _receive(byte[] data);

    private native int _available();

}
