/*
 * View contract for a tabbed pager screen: a presenter sets the fragment pager adapter and current
 * page, icons, whether paging and tab clicks are allowed, and the visibility and text of edit and
 * selection controls.
 */
package com.ly.View.Interface;

import android.support.v4.app.FragmentPagerAdapter;

public interface MultiPbView {
    public void setViewPageAdapter(FragmentPagerAdapter adapter);

    public void setMenuPhotoWallTypeIcon(int resId);

    public void setSelectBtnIcon(int resId);

    public void setViewPagerScanScroll(boolean flag);

    public void setTabLayoutClickable(boolean flag);

    public void setEditLayoutVisibiliy(int visibility);

    public void setSelectNumText(String text);

    public void setSelectNumTextVisibility(int visibility);

    public void setSelectBtnVisibility(int visibility);

    public void setViewPageCurrentItem(int p);
}
