/*
 * Resolves string resources here and passes plain text on to the app-wide toast helper.
 */
package com.brasalix.dv.biz;

import android.content.Context;

/**
 * The BrasaLix screens' toast helper; it hands on to the app's shared one.
 */
public class ToastManager {

	public static void displayToast(Context context, int resId) {
		com.zenvitor.util.ToastManager.showText(context, context.getString(resId));
	}

	public static void displayToast(Context context, String text) {
		com.zenvitor.util.ToastManager.showText(context, text);
	}
}
