/*
 * Models one camera command as an integer message id plus a map of named parameters, and renders
 * it as a JSON object. A caller builds it with an id, usually one of the constants below, adds
 * entries with put, then calls toJsonObject, which writes the id under "msg_id" followed by every
 * parameter. Equality and hashing look at the id, not at parameter contents.
 */
package com.ralvelix.lib.lib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbaCommand {
    public static final int AMBA_CD = 1283;
    public static final int AMBA_DEL_FILE = 1281;
    public static final int AMBA_GET_FILE = 1285;
    public static final int AMBA_GET_MEDIAINFO = 1026;
    public static final int AMBA_GET_THUMB = 1025;
    public static final int AMBA_LS = 1282;
    public static final int AMBA_CANCEL_GET_FILE = 1287;
    public static final int AMBA_START_SESSION = 257;
    public static final int AMBA_STOP_SESSION = 258;
    public static final int AMBA_RECORD_START = 513;
    public static final int AMBA_RECORD_STOP = 514;

    public static final int AMBA_GET_SETTING = 1;
    public static final int AMBA_SET_SETTING = 2;
    public static final int AMBA_GET_ALL_CURRENT_SETTINGS = 3;
    public static final int AMBA_FORMAT = 4;
    public static final int AMBA_GET_SPACE = 5;
    public static final int AMBA_NOTIFICATION = 7;
    public static final int AMBA_GET_SINGLE_SETTING_OPTIONS = 9;
    public static final int AMBA_GET_RECORD_TIME = 515;
    public static final int AMBA_GET_BATTERY_LEVEL = 13;

    public static final int AMBA_DIGITAL_ZOOM = 14;
    public static final int AMBA_DIGITAL_ZOOM_INFO = 15;
    public static final int AMBA_CHANGE_BITRATE = 16;

    public static final int AMBA_TAKE_PHOTO = 769;
    public static final int AMBA_CONTINUE_CAPTURE_STOP = 770;

    public static final int AMBA_BOSS_RESETVF = 259;
    public static final int AMBA_STOP_VF = 260;

    public static final int AMBA_QUERY_SESSION_HOLDER=1793;

    /**
     * These two ids sit in a separate high range written in hex, as does AMBA_UNKNOW below.
     */
    public static final int AMBA_SD_TYPE = 0x01000001;
    public static final int AMBA_SD_SPEED = 0x01000002;

    public static final int AMBA_UNKNOW = 0x05000001;

    private Map<String, Object> data = new HashMap<String, Object>();

    /**
     * Starts as AMBA_UNKNOW, but the constructor replaces it with whatever id it is given; no
     * range check is made.
     */
    private int command = AMBA_UNKNOW;

    public AmbaCommand(int command) {
        this.command = command;
    }

    public boolean equals(Object o) {
        boolean flag = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass())
                return false;
            AmbaCommand ambacommand = (AmbaCommand) o;
            if (command != ambacommand.command)
                flag = false;
            if (data == null && ambacommand.data == null)
                flag = false;
        }
        return flag;
    }

    public int getCommand() {
        return command;
    }

    /**
     * Depends only on the id, in line with equals, which also ignores parameter contents; e.g.
     * AMBA_LS gives 31 + 1282 = 1313.
     */
    public int hashCode() {
        return 31 + command;
    }

    public void put(String s, Object obj) {
        data.put(s, obj);
    }

    /**
     * Writes msg_id first, so a parameter put under the key "msg_id" replaces the id in the
     * output. E.g. AMBA_CD with put("param", "DCIM") gives {"msg_id":1283,"param":"DCIM"}. If
     * JSONObject.put throws, the trace is printed and the object built so far is returned.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("msg_id", command);
            for (String s : data.keySet()) {
                jsonobject.put(s, data.get(s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobject;
    }
}
