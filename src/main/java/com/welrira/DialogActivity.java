/*
 * Shows a single-choice list, either of setting options or of background colors, that arrives
 * through the launching Intent, and hands the pick back to the caller. onCreate registers the
 * activity with the application and tints its background. It then finds the views, and initSetup
 * reads the extras, translates each option through LanguageStringUtil and binds a
 * DialogListAdapter. In option mode a tap is checked against video-resolution limits, then returns
 * the untranslated entry and its index through setResult and finishes. In color mode a tap opens a
 * confirm dialog that stores the chosen colors in SharedPreferences and calls the application's
 * exit().
 */
package com.welrira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelix.a12.PreviewActivity;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.welrira.adapter.DialogListAdapter;
import com.suncoamba.goaction.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Name:DialogActivity
 * @Description: 适用于设置选择模块
 */
public class DialogActivity extends BaseActivity{

    /**
     * Its text is later compared with the translated "video_resolution" string to decide whether
     * resolution limits apply.
     */
    private TextView dialog_title;
    private ListView dialog_list;
    /**
     * Raw option entries from the intent; the result returns these, not the translated text. Stays
     * null in color mode.
     */
    private List<String> dialogList;
    private DialogListAdapter dialogAdapter;
    private DialogActivity mContext;
    /**
     * Read from OPTION_COLOR_KEY with false as default; true switches the list and the click
     * handling to background colors.
     */
    boolean isColor;
    /**
     * Display strings, one per dialogList entry in the same order, so one list position indexes
     * both; left empty in color mode.
     */
    private List<String> optionList;

    private WindowManager mWindowManager = null;
    /**
     * Screen width in pixels, read in initialize; the list is sized paddingWidth (40) pixels
     * narrower and at most diaplayHeight (480) pixels tall.
     */
    private int diaplayWidth;
    private int paddingWidth = 40;
    private int diaplayHeight = 480;

    /**
     * Static handle set in onCreate and cleared in onDestroy, so it is null whenever no instance
     * is alive.
     */
    public static DialogActivity _instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        _instance = this;
        initialize();
    }


    private void initialize() {
        mContext = this;
        CameraApplication.getInstance().addActivity(this);
        mWindowManager = this.getWindowManager();
        diaplayWidth = mWindowManager.getDefaultDisplay().getWidth();
        LinearLayout  llayout_layout  = (LinearLayout)findViewById(R.id.app_bg);
        llayout_layout.setBackgroundColor(getResources().getColor(CameraApplication.BgColorLight));
        initView();
        initSetup();

    }

    private void initView(){
        dialog_title = (TextView) findViewById(R.id.set_title);
        dialog_list = (ListView) findViewById(R.id.set_list);
    }

    private void initSetup(){
        optionList = new ArrayList<String>();
        Intent intent = getIntent();
        String tem_optionName = intent.getStringExtra(AppConstant.OPTION_NAME_KEY);
        // An empty result is treated as no translation, and the raw extra is shown as the title
        // instead.
        String optionName = LanguageStringUtil.getRString(mContext,tem_optionName);
        dialog_title.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
        if(optionName.equals("")){
            dialog_title.setText(tem_optionName);
        }else{
            dialog_title.setText(optionName);
        }
        isColor = intent.getBooleanExtra(AppConstant.OPTION_COLOR_KEY,false);
        if(!isColor){
            // Option mode needs SET_OPTION_KEY to hold a List of strings; each entry is shown
            // translated, or raw when the translation is empty.
            dialogList = (List<String>) intent.getSerializableExtra(AppConstant.SET_OPTION_KEY);
            for(int i = 0; i < dialogList.size(); i++){
                String str_get = LanguageStringUtil.getRString(mContext,dialogList.get(i));

                if(str_get.equals("")){
                    optionList.add(dialogList.get(i));
                }else{
                    optionList.add(str_get);
                }
            }
        }
        // In color mode the adapter counts rows from CameraApplication.ListBg, so the empty
        // optionList does not matter there. OPTION_CURRENT_KEY names the value to highlight.
        dialogAdapter = new DialogListAdapter(mContext,optionList,CameraApplication.ListBg,
                intent.getStringExtra(AppConstant.OPTION_CURRENT_KEY),isColor);
        dialog_list.setAdapter(dialogAdapter);
        dialog_list.setOnItemClickListener(new DialogClickListener());
        // Runs once after the first layout: the listener removes itself first, so the resize it
        // makes does not trigger it again. Example: a 1080-pixel-wide display gives a 1040-pixel
        // list, and a list measured at 700 pixels high is then clamped to 480.
        dialog_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialog_list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                dialog_list.setLayoutParams(new LinearLayout.LayoutParams(diaplayWidth - paddingWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                if(dialog_list.getHeight() > diaplayHeight){
                    dialog_list.setLayoutParams(new LinearLayout.LayoutParams(diaplayWidth - paddingWidth, diaplayHeight));
                }
            }
        });
    }

    public class DialogClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent();
            // A color tap sets no result here; only the confirm dialog's OK button acts.
            if(isColor){
                showConfirmDialog(position);
            }else{

                // Resolution limits apply only when the shown title equals the translated
                // video_resolution string; any other setting goes on to the VGA check and then the
                // shared result.
                if(dialog_title.getText().toString().trim().equals(LanguageStringUtil.getRString(mContext,"video_resolution")))
                {
                    if(CameraApplication.isNotT5)	//other model
                    {
                        // The condition reduces to modeType being 2 and an entry containing
                        // neither "30P" nor "60P". Such a pick shows the limit toast and leaves
                        // the dialog open, while allowed picks fall through to the shared result
                        // at the end.
                        if(com.ralvelix.a7.PreviewActivity.modeType==2 && !(com.ralvelix.a7.PreviewActivity.modeType==2 && (dialogList.get(position).contains("30P") || dialogList.get(position).contains("60P"))))
                        {	//该模式下只可以选择30P或60P
                            ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_resolution_limit));
                            return ;
                        }
                    }
                    else	//T5
                    {
                        // With no setInfo every entry is accepted. Otherwise a pick passes when
                        // timelapse video is "off", or when the entry contains "30P" and not
                        // "SuperView": with timelapse on, "1080 30P" passes and "4K SuperView 30P"
                        // is refused.
                        if(ConnectActivity.setInfo!=null)
                        {
                            if(ConnectActivity.setInfo.getTimelapse_video().equals("off") || (!ConnectActivity.setInfo.getTimelapse_video().equals("off") && dialogList.get(position).contains("30P") && !dialogList.get(position).contains("SuperView")))//Timelapse-关 或者 选中项是30P且不是SuperView
                            {
                                intent.putExtra(AppConstant.OPTION_INDEX, position);
                                intent.putExtra(AppConstant.OPTION_KEY, dialogList.get(position));
                                setResult(AppConstant.SELECT_OPTION_CODE, intent);
                                finish();
                            }
                            else
                            {
                                ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_resolution_limit));
                            }
                        }
                        else
                        {
                            intent.putExtra(AppConstant.OPTION_INDEX, position);
                            intent.putExtra(AppConstant.OPTION_KEY, dialogList.get(position));
                            setResult(AppConstant.SELECT_OPTION_CODE, intent);
                            finish();
                        }
                        // Returning here stops the shared result code below from running a second
                        // time after this branch has already finished or refused.
                        return ;
                    }
                }
                else if (dialogList.size() > 8 && dialogList.get(8).contains("VGA"))
                {
                    // Index 8 is treated as the VGA photo size entry, which also writes to
                    // ConnectActivity.setInfo when there is one (none before an AMBA connect).
                    if (position == 8) {
                        // Only position 8 sets the flag; any other pick from such a list resets it
                        // to false, so it follows the latest choice.
                        CameraApplication.a7PhotoSizeIsVGA = true;
                        if (ConnectActivity.setInfo != null)
                            ConnectActivity.setInfo.setPhoto_size("VGA (640x480 4:3)");
                    }
                    else
                        CameraApplication.a7PhotoSizeIsVGA = false;
                }

                // Shared exit: index and raw entry go back under SELECT_OPTION_CODE and the dialog
                // closes.
                intent.putExtra(AppConstant.OPTION_INDEX, position);
                intent.putExtra(AppConstant.OPTION_KEY, dialogList.get(position));
                setResult(AppConstant.SELECT_OPTION_CODE, intent);
                finish();
            }
        }
    }
    /**
     * The position indexes ListBg and ListBgLight in parallel. OK replaces both colors in memory
     * and commits them synchronously to the APPBGCOLOR preferences, so they persist, then calls
     * the application's exit(). Cancel only dismisses the dialog.
     */
    private void showConfirmDialog(final int position){
        new AlertDialog.Builder(mContext)
                .setMessage(MyResources.getString(mContext, R.string.base_color_change_msg))
                .setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ToastManager.showText(mContext,MyResources.getString(mContext, R.string.color_set_ok));
                        DialogActivity.this.showLoadingUtil();
                        CameraApplication.BgColor = CameraApplication.ListBg.get(position);
                        CameraApplication.BgColorLight = CameraApplication.ListBgLight.get(position);
                        SharedPreferences sp = getSharedPreferences(AppConstant.APPBGCOLOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(AppConstant.APPBGKEY, CameraApplication.ListBg.get(position));
                        editor.putInt(AppConstant.APPBGKEYLIGHT, CameraApplication.ListBgLight.get(position));
                        editor.commit();
                        DialogActivity.this.hideLoadingUtil();
                        CameraApplication.getInstance().exit();
                    }
                }).setNegativeButton(MyResources.getString(mContext, R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).create().show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handle and PreviewActivity's isClickOpen flag happens on every
        // destroy, whatever choice was made.
        _instance = null;
        PreviewActivity.isClickOpen = false;
        super.onDestroy();
    }

}
