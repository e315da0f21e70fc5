/*
 * Fills a LinearLayout held inside this scroll view with pairs of text rows, a small key line
 * above a larger code line, and ends with a blank spacer. Sizes are given in dp and multiplied by
 * the display density taken from the context's resources in the constructor. Each call to
 * setKeyAndCode appends rows; nothing already present is removed.
 */
package com.brasalix.dv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.suncoamba.goaction.R;

import java.util.ArrayList;

/**
 * Hiwifi信息滚动页处理类
 */
public class HiwifiInfoScrollView extends ScrollView {

    /**
     * Assigned in the constructor; the fresh DisplayMetrics created there is replaced right away
     * by the resources' metrics.
     */
    private DisplayMetrics mDispalyMetrix;
    private final static int LEFT_MARGIN = 30;
    private final static int TOP_BOTTOM_MARGIN = 20;
    private final static int TEXT_SIZE_KEY_HEIGHT = 20;
    private final static int TEXT_SIZE_CODE_HEIGHT = 25;
    private LinearLayout linLayout;

    public HiwifiInfoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (mDispalyMetrix == null) {
            mDispalyMetrix = new DisplayMetrics();
        }
        mDispalyMetrix = context.getResources().getDisplayMetrics();
    }

    /**
     * Keys and codes are paired by index, so codes needs at least keys.size() entries or get
     * throws IndexOutOfBoundsException. The container is looked up on first use, once the view's
     * children exist.
     */
    public void setKeyAndCode(ArrayList<String> keys, ArrayList<String> codes) {
        if (linLayout == null) {
            linLayout = (LinearLayout) findViewById(R.id.device_info_option);
        }
        if (keys != null && codes != null) {
            for (int i = 0; i < keys.size(); i++) {
                addWifiDevice(keys.get(i), codes.get(i));
            }
            addBottomMargin();
        }
    }


    private void addWifiDevice(String key, String code) {
        // Heights are 20 dp for keys and 25 dp for codes; at density 2.0 that is 40 px and 50 px,
        // with a 60 px left margin.
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (TEXT_SIZE_KEY_HEIGHT * mDispalyMetrix.density));

        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (TEXT_SIZE_CODE_HEIGHT * mDispalyMetrix.density));

        keyParams.leftMargin = (int) (LEFT_MARGIN * mDispalyMetrix.density);
        keyParams.topMargin = (int) (TOP_BOTTOM_MARGIN * mDispalyMetrix.density);

        TextView keyText = new TextView(getContext());
        keyText.setLayoutParams(keyParams);
        // setTextSize with one argument uses sp units.
        keyText.setTextSize(16);
        keyText.setText(key);

        TextView codeText = new TextView(getContext());
        codeParams.leftMargin = (int) (LEFT_MARGIN * mDispalyMetrix.density);
        codeText.setLayoutParams(codeParams);
        codeText.setTextSize(18);
        codeText.setText(code);

        linLayout.addView(keyText);
        linLayout.addView(codeText);
    }

    private void addBottomMargin() {
        // The spacer is 40 raw pixels, not scaled by density like the row sizes above.
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                40);
        ImageView view = new ImageView(getContext());
        view.setLayoutParams(keyParams);
        linLayout.addView(view);
    }
}
