/*
 * View contract for setting a list header's height in pixels and the list's adapter.
 */
package com.ly.View.Interface;

import android.widget.BaseAdapter;

public interface BTPairBeginFragmentView {
    public void setListHeader(int heightPx);

    public void setBTListViewAdapter(BaseAdapter adapter);
}
