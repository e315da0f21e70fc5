/*
 * Stand-in for the Alibaba (Aliyun) feedback SDK (com.alibaba.sdk.android.feedback.impl.FeedbackAPI),
 * a cloud service that cannot be had here. It keeps the feedback conversation in a file of the app
 * (one JSON object per message: who wrote it, the text, the time and whether it was read) instead of
 * the cloud. The unread count is the number of unread replies in that stored conversation.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.content.Context;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FeedbackAPI {

    /** Sender of a message written by the user. */
    public static final String FROM_USER = "user";

    private static final String FILE_NAME = "feedback_conversation.json";
    private static Context appContext;

    /** Remembers the application context; the conversation file lives in its files folder. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Counts the replies in the stored conversation that the user has not read yet. */
    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        int count = 0;
        synchronized (FeedbackAPI.class) {
            if (appContext == null) {
                callback.onError(-1, "FeedbackAPI not initialized");
                return;
            }
            try {
                JSONArray conversation = read();
                for (int i = 0; i < conversation.length(); i++) {
                    JSONObject m = conversation.getJSONObject(i);
                    if (!FROM_USER.equals(m.optString("from")) && !m.optBoolean("read")) {
                        count++;
                    }
                }
            } catch (Exception e) {
                callback.onError(-2, e.toString());
                return;
            }
        }
        callback.onSuccess(count);
    }

    /** Stores a message of the user in the conversation. */
    public static synchronized void sendFeedback(String content) throws IOException, JSONException {
        JSONArray conversation = read();
        JSONObject m = new JSONObject();
        m.put("from", FROM_USER);
        m.put("content", content);
        m.put("time", System.currentTimeMillis());
        m.put("read", true);
        conversation.put(m);
        write(conversation);
    }

    /** Returns the stored conversation and marks every message in it as read. */
    public static synchronized JSONArray readConversation() throws IOException, JSONException {
        JSONArray conversation = read();
        for (int i = 0; i < conversation.length(); i++) {
            conversation.getJSONObject(i).put("read", true);
        }
        write(conversation);
        return conversation;
    }

    private static File file() throws IOException {
        if (appContext == null) throw new IOException("FeedbackAPI not initialized");
        return new File(appContext.getFilesDir(), FILE_NAME);
    }

    private static JSONArray read() throws IOException, JSONException {
        File f = file();
        if (!f.exists()) return new JSONArray();
        InputStream in = new FileInputStream(f);
        try {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new JSONArray(new String(data, 0, off, "UTF-8"));
        } finally {
            in.close();
        }
    }

    private static void write(JSONArray conversation) throws IOException {
        File f = file();
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(conversation.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
