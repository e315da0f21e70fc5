/*
 * Extends ListPreference to show its entries in a CustomDialog. mSelect holds the index of the
 * current value; setValue sets it and the dialog receives it as the highlighted row. Picking a
 * different row offers its entry value to the change listener without storing it, so the listener
 * must call setValue for the choice to take effect.
 */
package com.brasalix.dv.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.brasalix.dv.dlg.CustomDialog;
import com.suncoamba.goaction.R;

public class HiListPreference extends ListPreference {
    private static final String TAG = "HiListPreference";
    private int mSelect =0 ;

    public HiListPreference(Context context) {
        super(context);
    }

    public HiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs    );
    }

    @Override
    protected void onClick() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(getTitle().toString());
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCurSelected(mSelect);
        builder.setEntres(getEntries(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the row that is already selected does nothing.
                if (position != mSelect) {
                    getEntryValues();
                    HiListPreference.this.callChangeListener(getEntryValues()[position]);
                }
            }
        });
        builder.create().show();
    }

    /**
     * value must not be null, since equals is called on it. A value missing from entryValues
     * leaves mSelect at 0, so the summary shows the first entry. For entries {"A","B"} with values
     * {"1","2"}, setValue("2") sets mSelect to 1 and the summary to "B".
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        final CharSequence[] entryValues = getEntryValues();
        final CharSequence[] entries = getEntries();
        mSelect = 0;
        for (int i = 0, size = entryValues.length; i < size; i++) {
            if (value.equals(entryValues[i])) {
                mSelect = i;
                break;
            }
        }
        setSummary(entries[mSelect]);
        Log.d(TAG, "Value:" + value + ", Summary:" + entries[mSelect]);
    }
}
