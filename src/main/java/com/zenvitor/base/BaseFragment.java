/*
 * Lets a fragment show or hide the loading dialog of the base screen that hosts it, checking
 * BaseFragmentActivity first and then BaseActivity. On any other host, or when the fragment is
 * detached and getActivity returns null, both calls do nothing.
 */
package com.zenvitor.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the picture pager fragments: shows and hides the host screen's loading dialog.
 */
public class BaseFragment extends Fragment {

	public BaseFragment() {
	}

	public void showLoadingUtil() {
		Activity host = getActivity();
		if (host instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) host).showLoadingUtil();
		} else if (host instanceof BaseActivity) {
			((BaseActivity) host).showLoadingUtil();
		}
	}

	public void hideLoadingUtil() {
		Activity host = getActivity();
		if (host instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) host).hideLoadingUtil();
		} else if (host instanceof BaseActivity) {
			((BaseActivity) host).hideLoadingUtil();
		}
	}
}
