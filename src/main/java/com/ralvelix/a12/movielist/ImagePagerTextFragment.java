/*
 * Shows a camera's files as a full-screen swipeable image pager, with a page counter, a download
 * button that copies the current image to external storage, and a delete button that asks the
 * camera to remove it. The host activity passes the list and start index to the constructor, which
 * stores them in static fields that the inner adapter, receiver and handler all read. When a
 * network is up, onCreate posts message 4660 from a pool thread, and the handler then saves the
 * URLs to preferences and builds the pager. Downloads run in an AsyncTask that reports percentages
 * as message 200. A camera reply leads to message 1281, which removes the current entry and
 * rebuilds the pager.
 */
package com.ralvelix.a12.movielist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.bumptech.glide.Glide;
import com.zenvitor.base.BaseFragment;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.NetConnectionUtil;
import com.zenvitor.util.SavePicPathShard;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.view.MyViewPager;
import com.welrira.ConnectActivity;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class ImagePagerTextFragment extends BaseFragment implements
        CameraMessageCallback {

    // Host activity, cast from the constructor argument. It is static, so it is shared by every
    // instance, and NetState reads it through the class name rather than through its own context
    // argument.
    private static ReviewsImageActivity context;
    private MyViewPager advertPager;
    private TextView advert_view_text;
    // Number of pages. It is set to the list size by the constructor and the handler, capped by
    // the stored length in initSetup, used as the offscreen page limit, and used as the count that
    // savePicPath writes.
    private static int advertLenght;
    // Index of the page on screen. It is updated by onPageSelected and read by the download
    // button, the delete dialog and case 1281.
    private static int currentPosition;
    // Name passed to SavePicPathShard.getSharedPreferences. The activity supplies
    // AppConstant.IMAGE_CACHE.
    private static String rentcars_main_advert;
    // The same list object the activity passed in. Case 1281 removes items from it in place.
    public static List<FileEntity> entities;
    public long downloadProcess;
    public String downloadingFilename;
    // Polled by the download loop between reads. It is set by the dialog's cancel button, by
    // cancle() and by onPostExecute, and cleared at the start of doInBackground.
    private boolean isCancelled;
    private ProgressDialog ingFrag;// 对话框
    private ImageAdapter mAdapter;
    private SharedPreferences shared;
    // Read from preferences in onCreateView. True means a non-empty list was saved before, so the
    // pager is built at once instead of waiting for case 4660.
    private boolean issecord;

    private NetState receiver;

    private AmbaCommandHelper mCommandHelper;

    private ImageView down;
    private ImageView delete;

    // While this is false, every idle scroll state re-applies setCurrentPage.
    private boolean isRun;

    private boolean isAlive;

    // Handler code that only dismisses the progress dialog. It is sent by the cancel button and by
    // a failed download.
    public static final int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88;

    // Set true after each confirmed deletion; ReviewsImageActivity resets it to false in onResume.
    public static boolean isDelete = false;

    String fileName = null;

    // No-argument constructor used when the framework re-creates the fragment. The static fields
    // keep whatever the last instance set in this process.
    public ImagePagerTextFragment() {

    }

    // Casting throws ClassCastException unless the caller is a ReviewsImageActivity, and a null
    // list throws at size().
    public ImagePagerTextFragment(Context context, String rentcars_main_advert,
            List<FileEntity> entities, int currentPosition) {

        this.context = (ReviewsImageActivity) context;
        this.currentPosition = currentPosition;
        this.rentcars_main_advert = rentcars_main_advert;
        this.advertLenght = entities.size();
        this.entities = entities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registers this fragment as the callback, so camera replies arrive at onReceiveMessage.
        mCommandHelper = new AmbaCommandHelper(this);

        shared = SavePicPathShard.getSharedPreferences(rentcars_main_advert,
                context);

        // Without a connection no 4660 message is sent, so the pager appears only if onCreateView
        // finds issecord true.
        if (NetConnectionUtil.isConn(context)) {
            download(4660);
        }

        receiver = new NetState();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        // Runs the check once for the current state. onReceive never reads its intent, so passing
        // null is accepted.
        receiver.onReceive(context, null);
    }

    // Runs on a pool thread and passes the code, the list and the UI handler to
    // MyHandler.sendMessage. The matching case then runs on the handler's thread, not on the pool
    // thread.
    public void download(final int what) {
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        MyHandler.sendMessage(what, entities, handler);
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.damage_adv_view, container, false);

        advertPager = (MyViewPager) view.findViewById(R.id.advert_view_pager);
        advert_view_text = (TextView) view.findViewById(R.id.advert_view_text);

        down = (ImageView) view.findViewById(R.id.down);
        delete = (ImageView) view.findViewById(R.id.delete);

        // If a list was saved earlier, the pager is built now from the passed list; otherwise case
        // 4660 builds it.
        issecord = SavePicPathShard.getIsSecend(shared);
        if (issecord) {
            initSetup();
        }

        down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ToastManager.showText(context,
                        MyResources.getString(context, R.string.downloading));// 下载中
                // Stops any running download before starting one for the page now shown. Only one
                // task is tracked at a time.
                if (downloadFileFromURL != null) {
                    downloadFileFromURL.cancle();
                    downloadFileFromURL = null;
                }
                downloadFileFromURL = new DownloadFileFromURL();
                downloadFileFromURL.execute(entities.get(currentPosition)
                        .getUrl());

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showDeleteDialog();
            }
        });

        return view;
    }

    // 显示对话框
    public void showProgressDialog(int title) {
        ingFrag = new ProgressDialog(context);
        ingFrag.setCancelable(false);
        ingFrag.setTitle(title);
        if (title == R.string.downloading) {
            ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 进度条的样式 水平
            // 默认为圆形
            ingFrag.setProgress(0);// 起始进度
            ingFrag.setMax(100);// 进度最大值
            ingFrag.setButton(
                    getResources().getString(R.string.gallery_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isCancelled = true; // 设置停止
                            handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS,
                                    0, 0, null).sendToTarget();
                        }
                    });
        }
        ingFrag.show();
    }

    /**
     * 删除一张照片
     */
    private void showDeleteDialog() {
        // The entry is not removed here. The camera's reply leads to case 1281, which removes the
        // entry at currentPosition.
        new AlertDialog.Builder(context)
                .setTitle(R.string.hint)
                .setMessage(R.string.msg_delete_file)
                .setPositiveButton(R.string.setting_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                ToastManager.showText(context, MyResources
                                        .getString(context, R.string.deleting));
                                showLoadingUtil();
                                // If the position has run past the end, it is pulled back first.
                                // For example, with 3 entries and position 3 it becomes 2, so both
                                // the delete request and the later removal use index 2.
                                if (currentPosition < entities.size()) {
                                    mCommandHelper.sendDeleteFile(entities.get(
                                            currentPosition).getPath());
                                } else {
                                    mCommandHelper.sendDeleteFile(entities.get(
                                            --currentPosition).getPath());
                                }
                            }
                        })
                .setNegativeButton(R.string.setting_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).create().show();
    }

    // Makes one page per entity. Glide loads each entity's URL, with nopic_big shown while loading
    // and on error. saveState returns null, so no pager state is restored.
    private class ImageAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        ImageAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return entities == null ? 0 : entities.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.advert_item_image,
                    view, false);
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.image);

            // A position past the list end, possible after a removal, shows the placeholder
            // instead of reading the list.
            if (position < entities.size())
                Glide.with(context)
                        .load(entities.get(position).getUrl())
                        .placeholder(R.drawable.nopic_big)
                        .error(R.drawable.nopic_big)
                        .crossFade()
                        .into(imageView);

            else {
                imageView.setImageResource(R.drawable.nopic_big);
            }

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so matching is plain
            // equality.
            return view.equals(obj);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    /**
     * net state change
     */
    private class NetState extends BroadcastReceiver {

        /**
         * Shows a dialog whose OK button opens ConnectActivity, and opens no other screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ImagePagerTextFragment.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netMob = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo netWiFi = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // When the device reports no mobile network, only Wi-Fi is checked; otherwise the
            // dialog appears only when both are down.
            if (netMob != null) {
                if (!netMob.isConnected() && !netWiFi.isConnected()) {
                    AlertDialog.Builder build = new AlertDialog.Builder(
                            ImagePagerTextFragment.context);
                    build.setMessage(MyResources
                            .getString(
                                    ImagePagerTextFragment.context,
                                    R.string.camera_connect_stop));
                    build.setPositiveButton(
                            MyResources.getString(
                                    ImagePagerTextFragment.context,
                                    R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(
                                            ImagePagerTextFragment.context,
                                            ConnectActivity.class));
                                }
                            }).show();
                }
            } else {
                if (!netWiFi.isConnected()) {
                    AlertDialog.Builder build = new AlertDialog.Builder(
                            ImagePagerTextFragment.context);
                    build.setMessage(MyResources
                            .getString(
                                    ImagePagerTextFragment.context,
                                    R.string.camera_connect_stop));
                    build.setPositiveButton(
                            MyResources.getString(
                                    ImagePagerTextFragment.context,
                                    R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(
                                            ImagePagerTextFragment.context,
                                            ConnectActivity.class));
                                }
                            }).show();
                }
            }

        }
    }

    private void initSetup() {
        // Caps the page count at the list size. For example, a stored length of 5 with a 3-item
        // list gives 3.
        advertLenght = Math.min(SavePicPathShard.getAdvertLength(shared), entities.size());

        // A new adapter on every call, including after a deletion, so all pages are rebuilt from
        // the current list.
        mAdapter = new ImageAdapter();

        advertPager.setAdapter(mAdapter);
        // A limit equal to the page count keeps every page's view alive once loaded.
        advertPager.setOffscreenPageLimit(advertLenght);

        setCurrentPage();

        // Position changes are tracked here, so the download and delete buttons always act on the
        // visible page.
        advertPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // After a swipe settles, the pager is re-set to currentPosition and the counter
                // text is refreshed.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE && !isRun) {
                    setCurrentPage();
                } else if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {// 正在滑动
                }
            }
        });

    }

    // Writes the count, then the URL of each of the first advertLenght entities under its index.
    // advertLenght must not exceed entities.size(); both callers set it to that size just before
    // calling.
    private void savePicPath() {
        SavePicPathShard.setAdvertLength(advertLenght, shared);

        for (int i = 0; i < advertLenght; i++) {
            SavePicPathShard.setAdvertId(i, entities.get(i).getUrl(), shared);
        }

    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Sent from onCreate. It saves the list, builds the pager if onCreateView did not, and
            // records whether the list is non-empty so the next opening builds the pager at once.
            case 4660:
            	advertLenght = entities.size();

                savePicPath();
                if (!issecord) {
                    initSetup();
                }
                if (advertLenght != 0) {
                    SavePicPathShard.setIsSecend(true, shared);
                } else {
                    SavePicPathShard.setIsSecend(false, shared);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case 200:
                // Percent from onProgressUpdate. For example, 512 of 2048 bytes gives 25. The
                // dialog closes with a toast when the value reaches the maximum of 100.
                String filename = (String) msg.obj;
                int percentage = msg.arg1;
                LogManager.e("", "ingFrag.getProgress() = "
                        + ingFrag.getProgress() + ",Max = "
                        + ingFrag.getMax());
                ingFrag.setProgress(percentage);
                if (ingFrag.getProgress() == ingFrag.getMax()) {// 下载完
                    ingFrag.dismiss();
                    ToastManager.showText(context,
                            MyResources.getString(context, R.string.down_ok));
                }
                break;

            // Follows a confirmed delete reply. The entry at currentPosition is removed from the
            // shared list, the preferences and pager are rebuilt, and the activity finishes when
            // nothing is left.
            case 1281:
            	
                hideLoadingUtil();
                ToastManager.showText(context,
                        MyResources.getString(context, R.string.deleted));
                
                isDelete = true;
                
                entities.remove(currentPosition);
                advertLenght = entities.size();

                savePicPath();
                initSetup();
                if (advertLenght != 0) {
                    SavePicPathShard.setIsSecend(true, shared);
                } else {
                    SavePicPathShard.setIsSecend(false, shared);
                }
                mAdapter.notifyDataSetChanged();
                
                if(entities.size() == 0) context.finish();
                
                break;

            case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
                ingFrag.dismiss();
                break;
                
            // Re-applies the current page and counter text.
            case 4658:
            	setCurrentPage();
            	break;

            default:
                break;
            }
        }

    };

    // The counter is 1-based: position 0 of 5 shows "1/5". A position past the end shows the raw
    // index, so position 5 of 5 also shows "5/5".
    private void setCurrentPage() {
        advertPager.setCurrentItem(currentPosition);

        if (currentPosition + 1 <= entities.size()) {
            advert_view_text.setText((currentPosition + 1) + "/"
                    + entities.size());
        } else {
            advert_view_text.setText(currentPosition + "/" + entities.size());
        }
    }

    @Override
    public void onReceiveMessage(CameraMessage msg, JSONObject json) {
        // Only a reply with command 0x0501 and a non-null body leads to case 1281; every other
        // reply, and every error and notification, is ignored.
        if (json != null && msg.getCommand() == 0x0501) {
            MyHandler.sendMessage(1281, null, handler);
        }
    }

    @Override
    public void onReceiveErrorMessage(CameraMessage arg0, JSONObject arg1) {
        
    }

    @Override
    public void onReceiveNotification(JSONObject arg0) {
        
    }


    @Override
    public void onResume() {
        super.onResume();

        // isAlive is true only between onResume and onPause.
        isAlive = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        isAlive = false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The receiver was registered on the activity, so it is unregistered there. An exception,
        // such as the one thrown for a receiver that is not registered, is only printed.
        hideLoadingUtil();

        try {
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // The task started by the last tap of the download button.
    DownloadFileFromURL downloadFileFromURL;
    
    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts, so the bar exists before
            // the first progress message arrives.
            showProgressDialog(R.string.downloading);// 弹出提示框
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Takes the text after the last '/', so a URL ending in …/A.JPG gives A.JPG.
            fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
            // Destination is a fixed folder under DCIM on external storage. If the folder is
            // missing, FileOutputStream throws, and the catch below closes the dialog.
            downloadingFilename = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/DCIM/GoAction/"
                    + fileName;
            int count;
            // Cleared here so a cancel from an earlier task does not stop this one at its first
            // read.
            isCancelled = false;
            File file = new File(downloadingFilename);
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                conection.getInputStream().close();
                // The first connection supplies only the content length. Its stream is closed, and
                // the data is read from a second stream opened on the same URL.
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(downloadingFilename);

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {

                    // On cancel the loop breaks, and the partial file is deleted once it is closed.
                    if (isCancelled) {
                        break; // 停止
                    }

                    // Percent is computed in long arithmetic from bytes read and the reported
                    // length. For example, 512 of 2048 gives 25.
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                if (isCancelled) {
                    file.delete();
                    return "cancel";
                }
                // Asks the media scanner to index the new file so other apps can list it.
                MediaScannerConnection.scanFile(ImagePagerTextFragment.context
                        .getApplicationContext(), new String[] { downloadingFilename }, null, null);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any failure in connecting, reading or writing is logged, the progress dialog is
                // closed through the handler, and null is returned.
                Log.e("Error: ", String.valueOf(e.getMessage()), e);
                handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS,
                        0, 0, null).sendToTarget();
                return null;
            }

            return "success";
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread. The string is turned back into an int and passed to case 200,
            // which updates the dialog.
            Message msg = Message.obtain();
            msg.what = 200; // 判断信息类型
            msg.arg1 = Integer.parseInt(progress[0]);
            handler.sendMessage(msg); // 发送消息
        }

        @Override
        protected void onPostExecute(String file_url) {
            // After any finish the flag stays true until the next doInBackground clears it.
            isCancelled = true; // 设置停止
        }

        /**
         * The field is set first so the loop stops at its next read. AsyncTask's own isCancelled()
         * is separate from that field and decides whether cancel(true) still needs to interrupt
         * the worker.
         */
        public void cancle() {
            isCancelled = true;
            if (!isCancelled()) {
                cancel(true);
            }
        }
    }

}
