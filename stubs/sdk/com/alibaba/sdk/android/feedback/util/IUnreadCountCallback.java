/*
 * Stand-in for the Alibaba (Aliyun) feedback SDK's unread-count callback
 * (com.alibaba.sdk.android.feedback.util.IUnreadCountCallback), which cannot be had from a served
 * package. Only the members the app calls.
 */
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {

    void onSuccess(int count);

    void onError(int code, String msg);
}
