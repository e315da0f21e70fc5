/*
 * A dialog fragment whose message depends on an int argument: 1 selects the network check text and
 * 2 the DV link text. Its dialog has no title and ignores touches outside it. Every key event is
 * consumed, and key-down events go to an optional listener. The instance is retained across
 * activity recreation, so the listener survives it.
 */
package com.brasalix.dv.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class Internetcheckfrag extends DialogFragment {

    private static final String TAG = "Internetcheckfrag";
    OnKeydownListener mOnKeydownlisten;

    /**
     * Stores the type under "dateType", which onCreateView reads back with 1 as the default.
     */
    public static Internetcheckfrag newInstance(int dateType) {
        Internetcheckfrag frag = new Internetcheckfrag();
        Bundle args = new Bundle();
        args.putInt("dateType", dateType);
        frag.setArguments(args);
        return frag;
    }

    public void setOnkeydownListen(OnKeydownListener on) {
        mOnKeydownlisten = on;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.check_internet, container, false);
        TextView contentTV = (TextView) v.findViewById(R.id.dlgFragMsg);
        // getArguments is set only when the fragment is built through newInstance.
        Bundle args = getArguments();
        int checktype = args.getInt("dateType", 1);
        switch (checktype) {
            case 1://检查网络
                contentTV.setText(R.string.check_internet);
                break;
            case 2://连接DV
                contentTV.setText(R.string.link_dv);
                break;
            // Any other type keeps whatever text the layout gives dlgFragMsg.
            default:
                break;
        }
        Log.d(TAG, "onCreateView");
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before the fragment later gives the dialog its content
        // view, which is when Android allows it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                Log.d(TAG, "keyCode:" + keyCode + "event.getAction():" + event.getAction());
                if (mOnKeydownlisten != null
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mOnKeydownlisten.onkeydown(keyCode, event);
                }
                // Returning true for every key, Back included, means key presses never dismiss the
                // dialog; the listener sees only ACTION_DOWN, and ACTION_UP is swallowed.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance, and mOnKeydownlisten with it, when the activity is recreated.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    public interface OnKeydownListener {
        public void onkeydown(int keycode, KeyEvent keyEvent);
    }

}
