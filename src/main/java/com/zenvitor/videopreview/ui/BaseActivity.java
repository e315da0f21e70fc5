/*
 * Abstract AppCompatActivity base that declares two hooks each subclass must implement: one to
 * fill views with data and one to lay out components.
 */
package com.zenvitor.videopreview.ui;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /***
     * 设置视图中的数据
     */
    protected abstract void setDataInViewObjects();

    /***
     * 组件布局
     */

    protected abstract void setUpLayout();

}
