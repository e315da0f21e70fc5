/*
 * Holds the process-wide state the screens share through static fields. This covers the chosen
 * background colours, the reply flags that camera message handlers set and CameraMain polls, the
 * UN camera's config, listing and free space, and the cache folders. onCreate fills the colour
 * names, restores the saved colour pair and creates the thumbnail, compress and DCIM folders.
 * Screens register through addActivity, and exit finishes them all on the main thread. The proxy
 * cache server and the DAO session are created lazily, once per process, under the class lock.
 */
package com.welrira;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.danikula.videocache.HttpProxyCacheServer;
import com.ralvelix.lib.devicedao.DaoMaster;
import com.ralvelix.lib.devicedao.DaoSession;
import com.softwinner.un.tool.util.UNIOCtrlDefs;
import com.suncoamba.goaction.R;
import com.un.activity.FileEntity;
import com.zenvitor.util.AppConstant;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: state shared by the screens (background colours, camera flags, the UN
 * listing, working folders) and the list of open screens that exit() closes.
 */
public class CameraApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before the application has been created.
	 */
	private static CameraApplication instance;
	private static Context context;

	/** Background colour pairs (dark, light) the user picks from; same length and order. */
	public static List<Integer> ListBg = Arrays.asList(R.color.list_bg_blue, R.color.list_bg_green,
			R.color.list_bg_red, R.color.list_bg_gray);
	public static List<Integer> ListBgLight = Arrays.asList(R.color.list_bg_blue_light,
			R.color.list_bg_green_light, R.color.list_bg_red_light, R.color.list_bg_gray_light);
	/**
	 * Filled in onCreate in the same order as ListBg, so one index selects the name, the dark
	 * colour and the light colour.
	 */
	public static List<String> ListBgName = new ArrayList<String>();
	public static int BgColor = R.color.list_bg_blue;
	public static int BgColorLight = R.color.list_bg_blue_light;

	public static boolean isNotT5 = true;
	public static boolean a7PhotoSizeIsVGA = false;
	public static String CAMERA_FILTER = "";
	public static String WiFiIP = "";
	/** Whether operation tracks are collected for the upload record. */
	public static boolean isOpenMsgUpload = true;

	/**
	 * volatile because reply handlers set these while another thread polls them; CameraMain clears
	 * isRefresh and isSetValue itself before each send.
	 */
	public static volatile boolean isOk = false;
	public static volatile boolean isRefresh = false;
	public static volatile boolean isSetValue = false;
	public static volatile boolean isAliveRefresh = false;
	public static volatile boolean isConnectMsg = false;

	/** UN camera state. */
	public static UNIOCtrlDefs.AW_cdr_net_config configs = null;
	public static UNIOCtrlDefs.AW_cdr_get_file_list files = null;
	public static List<FileEntity> filesList = new ArrayList<FileEntity>();
	/**
	 * Free space from the last capacity reply, shown with the MB suffix.
	 */
	public static int sdFree = 0;

	/** Folder of downloaded thumbnails, and of re-encoded clips with their suffix. */
	public static String THUMB_DOWNLOAD_PATH;
	public static String Cpath;
	public static String fileAddMP4 = ".mp4";

	private static DaoSession daoSession;
	private static HttpProxyCacheServer proxy;

	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	private Context appContext;
	private Activity currentApp;
	private ArrayList<String> pathList;
	private ArrayList<Integer> intArray = new ArrayList<Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		// the feedback service, whose unread count the launcher shows
		FeedbackAPI.init(this);

		ListBgName.clear();
		ListBgName.add(getString(R.string.list_bg_blue));
		ListBgName.add(getString(R.string.list_bg_green));
		ListBgName.add(getString(R.string.list_bg_red));
		ListBgName.add(getString(R.string.list_bg_gray));

		// A stored id that is no longer one of the colours (ids shift between builds) falls back
		// to the first pair.
		SharedPreferences sp = getSharedPreferences(AppConstant.APPBGCOLOR, MODE_PRIVATE);
		// Looks up the saved resource id. The default is the first colour, so a missing preference
		// gives index 0.
		int index = ListBg.indexOf(sp.getInt(AppConstant.APPBGKEY, ListBg.get(0)));
		if (index < 0) {
			index = 0;
		}
		BgColor = ListBg.get(index);
		BgColorLight = ListBgLight.get(index);

		// Uses the internal cache when external storage gives no cache folder.
		File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File thumbDir = new File(cache, "thumb");
		// mkdirs returns false for a folder that already exists, which is not treated as an error
		// here.
		thumbDir.mkdirs();
		THUMB_DOWNLOAD_PATH = thumbDir.getAbsolutePath();
		File compressDir = new File(cache, "compress");
		compressDir.mkdirs();
		Cpath = compressDir.getAbsolutePath();
		// The public album folder that LocalAlbumActivity lists.
		new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/").mkdirs();
	}

	public static CameraApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public synchronized void addActivity(Activity activity) {
		// Walks backwards so that removing an entry does not skip the next one. Collected,
		// finishing and duplicate entries are dropped before adding, so a screen registered twice
		// appears once.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (a == null || a.isFinishing() || a == activity) {
				activities.remove(i);
			}
		}
		activities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every registered screen; callable from any thread. */
	public void exit() {
		// Posting to the main looper means finish always runs on the UI thread, whichever thread
		// calls exit.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<WeakReference<Activity>> copy;
				synchronized (CameraApplication.this) {
					// The list is copied and cleared under the lock, then finished outside it, so
					// an addActivity made while screens close does not change the list being
					// walked.
					copy = new ArrayList<WeakReference<Activity>>(activities);
					activities.clear();
				}
				for (WeakReference<Activity> ref : copy) {
					Activity a = ref.get();
					if (a != null && !a.isFinishing()) {
						a.finish();
					}
				}
			}
		});
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setCurrentApp(Activity currentApp) {
		this.currentApp = currentApp;
	}

	public ArrayList<String> getPathList() {
		return pathList;
	}

	public void setPathList(ArrayList<String> pathList) {
		this.pathList = pathList;
	}

	public ArrayList<Integer> getIntArray() {
		return intArray;
	}

	public void setIntArray(ArrayList<Integer> intArray) {
		this.intArray = intArray;
	}

	/**
	 * One proxy per process, built from the application context so it holds no screen.
	 */
	public static synchronized HttpProxyCacheServer getProxy(Context ctx) {
		if (proxy == null) {
			proxy = new HttpProxyCacheServer(ctx.getApplicationContext());
		}
		return proxy;
	}

	public static synchronized DaoSession getDaoSession(Context ctx) {
		if (daoSession == null) {
			// Opens or creates the goaction-db database once and shares the session.
			SQLiteDatabase db = new DaoMaster.DevOpenHelper(ctx.getApplicationContext(), "goaction-db", null)
					.getWritableDatabase();
			daoSession = new DaoMaster(db).newSession();
		}
		return daoSession;
	}
}
