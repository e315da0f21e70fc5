/*
 * Builds camera commands and hands them to the socket connection returned by
 * AntsSportsCameraSocketConnection.getInstance(). Each send method creates a CameraMessage with a
 * command id and the callback current at that moment, adds parameters under keys such as "param",
 * "type" and "offset", and passes it to sendMessage. Replies go to that callback, which defaults
 * to this helper's own empty methods. A session is opened with startSession, which starts the
 * connection before its first message, and is closed with stopSession or the static stop.
 * Connection status changes arrive through onConnectionNotify and are relayed to the callback as a
 * start-session message.
 */
package com.ralvelix.lib.lib;

import com.ralvelix.lib.lib.util.FileUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Acts both as a sender and, when no other handler is given, as a callback that ignores everything
 * it receives.
 */
@SuppressWarnings("unused")
public class AmbaCommandHelper extends ConnectionController implements CameraMessageCallback {
    public static final String TYPE_VIDEO_RESOLUTION = "video_resolution";
    public static final String TYPE_PIV_ENABLE = "piv_enable";
    public static final String TYPE_SD_CARD_STATUS = "sd_card_status";
    public static final String TYPE_APP_STATUS = "app_status";
    public static final String TYPE_ZOOM_FAST = "fast";
    public static final String TYPE_CAPTURE_MODE = "capture_mode";
    public static final String TYPE_PHOTO_SIZE = "photo_size";
    public static final String TYPE_PRECISE_CONT_CAPTURING = "precise_cont_capturing";

    /**
     * Appended by sendListingWithOptions; the leading space keeps it apart from the caller's text,
     * so "DCIM" becomes "DCIM -D -S".
     */
    public static final String OPTION_LISTING = " -D -S";
    /**
     * Set by both constructors to the same getInstance() connection; every send, registration and
     * recv goes through it.
     */
    private CameraCommandHandler commandHandler;
    /**
     * Holds only the most recently built message and is overwritten by most sends. Sends from
     * several threads share this field.
     */
    private CameraMessage message;
    /**
     * Captured into each message when it is built, so setMessageHandler or
     * unRegisterMessageHandler affects only messages built afterwards. Null after
     * unRegisterMessageHandler.
     */
    private CameraMessageCallback mMessageCallback;

    /**
     * Uses this helper as the callback; its callback methods are empty, so replies are ignored
     * until setMessageHandler supplies another.
     */
    public AmbaCommandHelper() {
        commandHandler = AntsSportsCameraSocketConnection.getInstance();
        mMessageCallback = this;
    }

    public AmbaCommandHelper(CameraMessageCallback cameramessagehandler) {
        commandHandler = AntsSportsCameraSocketConnection.getInstance();
        mMessageCallback = cameramessagehandler;
    }

    /**
     * Static and independent of any helper instance: clears the connection's queue, then
     * force-sends a stop-session message with no callback. Unlike stopSession it does not check
     * sessionStart.
     */
    public static void stop() {
        AntsSportsCameraSocketConnection antssportscamerasocketconnection = AntsSportsCameraSocketConnection.getInstance();
        antssportscamerasocketconnection.clearMessageQueue();
        antssportscamerasocketconnection.forceSendStopSessionMessage(new CameraMessage(AmbaCommand.AMBA_STOP_SESSION, null));
    }

    public CameraMessageCallback getMessageHandler() {
        return mMessageCallback;
    }

    /**
     * Maps connection status 1 to onReceiveMessage and 2 to onReceiveErrorMessage, each with id
     * 257 (the value of AMBA_START_SESSION) and a null JSON object; any other status, or a null
     * callback, does nothing. The message is local and leaves the message field alone.
     */
    public void onConnectionNotify(int connectionStatus) {
        CameraMessage message = new CameraMessage(257);
        switch (connectionStatus) {
            case 1: {
                if (mMessageCallback != null)
                    mMessageCallback.onReceiveMessage(message, null);
                break;
            }
            case 2: {
                if (mMessageCallback != null)
                    mMessageCallback.onReceiveErrorMessage(message, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The three callback methods below do nothing; they receive replies only when this helper is
     * its own callback.
     */
    public void onReceiveErrorMessage(CameraMessage message, JSONObject jsonObject) {
    }

    public void onReceiveMessage(CameraMessage message, JSONObject jsonObject) {
    }

    public void onReceiveNotification(JSONObject jsonobject) {
    }

    /**
     * Notification handlers are kept by the connection, apart from mMessageCallback, and are not
     * cleared by unRegisterMessageHandler.
     */
    public void registerNotificationHandler(CameraMessageCallback cameramessagecallback) {
        commandHandler.registerNotificationHandler(cameramessagecallback);
    }

    /**
     * Builds a local message rather than using the message field, as does sendCancelPutFile.
     */
    public void sendCancelGetFile(String s) {
        CameraMessage message = new CameraMessage(AmbaCommand.AMBA_CANCEL_GET_FILE, mMessageCallback);
        message.put("param", s);
        commandHandler.sendMessage(message);
    }

    /**
     * Sends the same id as sendCancelGetFile; only the extra sent_size parameter sets it apart.
     */
    public void sendCancelPutFile(String filePath, int sendLength) {
        CameraMessage message = new CameraMessage(AmbaCommand.AMBA_CANCEL_GET_FILE, mMessageCallback);
        message.put("param", filePath);
        message.put("sent_size", sendLength);
        commandHandler.sendMessage(message);
    }

    public void sendChangeBitRate(int bit) {
        message = new CameraMessage(AmbaCommand.AMBA_CHANGE_BITRATE, mMessageCallback);
        message.put("param", bit);
        commandHandler.sendMessage(message);
    }

    public void sendChangeDirectory(String directory) {
        message = new CameraMessage(AmbaCommand.AMBA_CD, mMessageCallback);
        message.put("param", directory);
        commandHandler.sendMessage(message);
    }

    public void sendDirectoryPWD() {
        message = new CameraMessage(1284, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendDeleteFile(String path) {
        message = new CameraMessage(AmbaCommand.AMBA_DEL_FILE, mMessageCallback);
        message.put("param", path);
        commandHandler.sendMessage(message);
    }

    public void sendForceResetVF() {
        message = new CameraMessage(AmbaCommand.AMBA_BOSS_RESETVF, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendFormat(String type) {
        message = new CameraMessage(AmbaCommand.AMBA_FORMAT, mMessageCallback);
        message.put("param", type);
        commandHandler.sendMessage(message);
    }

    public void sendGetAllCurrentSetting() {
        message = new CameraMessage(AmbaCommand.AMBA_GET_ALL_CURRENT_SETTINGS, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    /**
     * Uses the same id as sendGetAllCurrentSetting; the two differ only by the param value added
     * here.
     */
    public void sendGetAllSettingOption(String s) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_ALL_CURRENT_SETTINGS, mMessageCallback);
        message.put("param", s);
        commandHandler.sendMessage(message);
    }

    public void sendGetBatteryLevel() {
        message = new CameraMessage(AmbaCommand.AMBA_GET_BATTERY_LEVEL, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendGetDigitalZoomInfo(String type) {
        message = new CameraMessage(AmbaCommand.AMBA_DIGITAL_ZOOM_INFO, mMessageCallback);
        message.put("type", type);
        commandHandler.sendMessage(message);
    }

    /**
     * offset and fetch_size are stored as long values beside the path under param; nothing here
     * checks that they are non-negative.
     */
    public void sendGetFile(String filePath, long offsetSize, long limitLength) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_FILE, mMessageCallback);
        message.put("param", filePath);
        message.put("offset", offsetSize);
        message.put("fetch_size", limitLength);
        commandHandler.sendMessage(message);
    }

    public void sendGetMediaInfo(String filePath) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_MEDIAINFO, mMessageCallback);
        message.put("param", filePath);
        commandHandler.sendMessage(message);
    }

    public void sendGetRecordTime() {
        message = new CameraMessage(AmbaCommand.AMBA_GET_RECORD_TIME, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendGetSetting(String s) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_SETTING, mMessageCallback);
        message.put("type", s);
        commandHandler.sendMessage(message);
    }

    public void sendGetSingleSettingOptions(String devName) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_SINGLE_SETTING_OPTIONS, mMessageCallback);
        message.put("param", devName);
        commandHandler.sendMessage(message);
    }

    public void sendGetSpace(String type) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_SPACE, mMessageCallback);
        message.put("type", type);
        commandHandler.sendMessage(message);
    }

    /**
     * sendGetThumbTcp below sends the same type and param under the literal id 261 instead of
     * AMBA_GET_THUMB.
     */
    public void sendGetThumb(String space, String path) {
        message = new CameraMessage(AmbaCommand.AMBA_GET_THUMB, mMessageCallback);
        message.put("type", space);
        message.put("param", path);
        commandHandler.sendMessage(message);
    }

    public void sendGetThumbTcp(String space, String path) {
        message = new CameraMessage(261, mMessageCallback);
        message.put("type", space);
        message.put("param", path);
        commandHandler.sendMessage(message);
    }

    /**
     * Like the other literal ids in this class from 16777219 to 16777238, this one has no named
     * constant in AmbaCommand.
     */
    public void sendIntoIdleStateMode() {
        message = new CameraMessage(16777229, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendListing() {
        message = new CameraMessage(AmbaCommand.AMBA_LS, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    /**
     * Passes options through unchanged, while sendListingWithOptions appends OPTION_LISTING; with
     * null options that method sends the text "null -D -S".
     */
    public void sendListingWithOption(String options) {
        message = new CameraMessage(AmbaCommand.AMBA_LS, mMessageCallback);
        message.put("param", options);
        commandHandler.sendMessage(message);
    }

    public void sendListingWithOptions(String options) {
        message = new CameraMessage(AmbaCommand.AMBA_LS, mMessageCallback);
        message.put("param", options + OPTION_LISTING);
        commandHandler.sendMessage(message);
    }

    public void sendOutIdleStateMode() {
        message = new CameraMessage(16777230, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendPIV() {
        message = new CameraMessage(16777227, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    /**
     * The MD5 is computed from the file before the message is sent. size is file.length(), which
     * Java reports as 0 for a missing file, and offset is fixed at 0, so each call describes the
     * file from its first byte.
     */
    public void sendPutFIle(File file, String s) {
        message = new CameraMessage(1286, mMessageCallback);
        message.put("md5sum", FileUtil.getFileMD5(file));
        message.put("param", s);
        message.put("size", file.length());
        message.put("offset", 0);
        commandHandler.sendMessage(message);
    }

    public void sendQuickRecordPause() {
        message = new CameraMessage(16777222, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendQuickRecordResume() {
        message = new CameraMessage(16777223, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendQuickRecordStart() {
        message = new CameraMessage(16777221, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    /**
     * Same id as sendForceResetVF; only the param "none_force" added here sets the two apart.
     */
    public void sendResetVF() {
        message = new CameraMessage(AmbaCommand.AMBA_BOSS_RESETVF, mMessageCallback);
        message.put("param", "none_force");
        commandHandler.sendMessage(message);
    }

    /**
     * Uses id 0x601, a different id from the one sendRestartWiFi below sends.
     */
    public void sendRestartWiFis() {
        message = new CameraMessage(0x601, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendRestartWiFi() {
        message = new CameraMessage(16777224, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendSetCaptureMode(String type) {
        message = new CameraMessage(16777228, mMessageCallback);
        message.put("param", type);
        commandHandler.sendMessage(message);
    }

    public void sendSetDigitalZoom(String type, String s1) {
        message = new CameraMessage(AmbaCommand.AMBA_DIGITAL_ZOOM, mMessageCallback);
        message.put("type", type);
        message.put("param", s1);
        commandHandler.sendMessage(message);
    }

    public void sendSetSetting(String type, String value) {
        message = new CameraMessage(AmbaCommand.AMBA_SET_SETTING, mMessageCallback);
        message.put("type", type);
        message.put("param", value);
        commandHandler.sendMessage(message);
    }

    public void sendStartRecord() {
        message = new CameraMessage(AmbaCommand.AMBA_RECORD_START, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendStopRecord() {
        message = new CameraMessage(AmbaCommand.AMBA_RECORD_STOP, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendStopVF() {
        message = new CameraMessage(AmbaCommand.AMBA_STOP_VF, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendTakePhoto() {
        message = new CameraMessage(AmbaCommand.AMBA_TAKE_PHOTO, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendTakePhotoWithMode(String mode) {
        message = new CameraMessage(16777220, mMessageCallback);
        message.put("param", mode);
        commandHandler.sendMessage(message);
    }

    public void sendStopTimerCapture() {
        message = new CameraMessage(16777238, mMessageCallback);
        commandHandler.sendMessage(message);
    }

    public void sendUpgrade(String val) {
        message = new CameraMessage(16777219, mMessageCallback);
        message.put("param", val);
        commandHandler.sendMessage(message);
    }

    public void setMessageHandler(CameraMessageCallback cameramessagecallback) {
        mMessageCallback = cameramessagecallback;
    }

    /**
     * Starts the connection before queuing the start-session message, and binds this helper as the
     * controller only after that send. The callback current at this call is the one carried by the
     * start-session message.
     */
    public void startSession() {
        message = new CameraMessage(AmbaCommand.AMBA_START_SESSION, mMessageCallback);
        commandHandler.start();
        commandHandler.sendMessage(message);
        commandHandler.bindController(this);
    }

    /**
     * Reads raw bytes through the connection, outside the message and callback path.
     */
    public byte[] recv(int size) {
        return commandHandler.recv(size);
    }

    /**
     * Sends nothing unless the static sessionStart flag on the connection is set, so calling it
     * when no session is open has no effect.
     */
    public void stopSession() {
        if (AntsSportsCameraSocketConnection.sessionStart) {
            message = new CameraMessage(AmbaCommand.AMBA_STOP_SESSION, mMessageCallback);
            commandHandler.sendMessage(message);
        }
    }

    /**
     * Later messages carry a null callback and onConnectionNotify stops relaying; messages already
     * built keep the callback they captured.
     */
    public void unRegisterMessageHandler() {
        mMessageCallback = null;
    }

    public void unRegisterNotificationHandler(CameraMessageCallback cameramessagecallback) {
        commandHandler.unRegisterNotificationHandler(cameramessagecallback);
    }
}
