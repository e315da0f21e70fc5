/*
 * Contract the camera socket connection implements: lifecycle, controller binding, queued sending,
 * handler registration and raw receive.
 */
package com.ralvelix.lib.lib;

public interface CameraCommandHandler {
	public void start();

	public void stop();

	void bindController(ConnectionController controller);

	void unBindController(ConnectionController controller);

	void sendMessage(CameraMessage message);

	byte[] recv(int bytes_length);

	void registerNotificationHandler(CameraMessageCallback callback);

	void unRegisterNotificationHandler(CameraMessageCallback callback);

}
