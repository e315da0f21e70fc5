/*
 * Static holder of one data socket, connected lazily to AMBA_IP and AMBA_DATA_PORT. Both methods
 * are synchronized on the class, so two threads cannot each open a socket or close one
 * mid-connect.
 */
package com.ralvelix.lib.lib;

import com.zenvitor.util.AppConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The camera's data channel: one shared socket to the camera host on the data port, beside the
 * command channel. It is opened when first asked for and kept until closeOldDataSocket().
 */
public class AmbaCameraDataConnection {

	private static final int connection_timeout = 1000;

	private static Socket dataSocket;

	public static synchronized Socket getDataSocket() throws IOException {
		// A closed socket is replaced as well, so a call after close() reconnects.
		if (dataSocket == null || dataSocket.isClosed()) {
			Socket socket = new Socket();
			// The connect waits at most connection_timeout, which is 1000 ms. Failure throws
			// IOException before the assignment, so dataSocket keeps its previous value.
			socket.connect(new InetSocketAddress(AppConstant.AMBA_IP, AppConstant.AMBA_DATA_PORT), connection_timeout);
			dataSocket = socket;
		}
		return dataSocket;
	}

	public static synchronized void closeOldDataSocket() {
		if (dataSocket != null) {
			try {
				dataSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled even if close threw, so the next getDataSocket connects anew.
			dataSocket = null;
		}
	}
}
