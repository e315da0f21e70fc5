package com.ly.View.Activity;

/**
 * Base of the SunPlus screens: the app's shared base activity.
 */
public class BaseActivity extends com.zenvitor.base.BaseActivity {
}
