/*
 * View contract for a paged photo viewer: a presenter toggles and reads bar visibility, sets index
 * text, moves and reads the current page, supplies the pager adapter and page-change listener, and
 * swaps the bitmap at a page index.
 */
package com.ly.View.Interface;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public interface LocalPhotoPbView {

    public void setBottomBarVisibility(int visibility);

    public void setTopBarVisibility(int visibility);

    public int getTopBarVisibility();

    public void setIndexInfoTxv(String s);

    public void setViewPagerCurrentItem(int index);

    public int getViewPagerCurrentItem();

    public void setViewPagerAdapter(PagerAdapter adapter);

    public void updateViewPagerBitmap(int index, Bitmap bitmap);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
