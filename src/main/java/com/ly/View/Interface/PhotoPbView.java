/*
 * View contract for a paged photo viewer with the same methods as LocalPhotoPbView: bar
 * visibility, index text, current page, pager adapter, page-change listener and replacing the
 * bitmap at a page index.
 */
package com.ly.View.Interface;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public interface PhotoPbView {

    public void setBottomBarVisibility(int visibility);

    public void setTopBarVisibility(int visibility);

    public int getTopBarVisibility();

    public void setIndexInfoTxv(String s);

    public void setViewPagerCurrentItem(int index);

    public int getViewPagerCurrentItem();

    public void setViewPagerAdapter(PagerAdapter adapter);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void updateViewPagerBitmap(int index, Bitmap bitmap);

}
