/*
 * Debug-only logger on external storage. When built with debug true, it creates the log directory,
 * deletes files there older than three days, creates today's dated log file and starts a writer
 * thread. log formats each message with a millisecond timestamp and a type prefix and appends it
 * to a blocking queue. With debug false, every call returns at once and no field beyond the flag
 * is set. close raises the writer's stop flag and empties the queue.
 */
package com.ralvelix.lib.lib.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class Logger {
	// log写到的路径
	private static final String root_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ants_log/";
	// 每天的毫秒数
	private static final int DAY_TIME_MILLS = 86400000;
	// log日志文件文件头
	private static final String logfile_header = "ants";

	public static final String TYPE_REQUEST = "req:";
	public static final String TYPE_RESPONSE = "response:";
	public static final String TYPE_ERROR = "error:";

	private final static boolean DISABLE = false;
	private boolean debugMode = false;
	private SimpleDateFormat mFormatter;
	private LinkedBlockingQueue<String> mMessageQueue;

	private File logFile;
	private LogWriter writer;

	public Logger(boolean debug) {
		debugMode = debug;
		if (!debugMode)
			return;
		init();

		mMessageQueue = new LinkedBlockingQueue<String>();
		mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
		writer = new LogWriter();
		writer.start();
	}

	/**
	 * 创建新的log日志文件，用日期命名
	 *
	 */
	private void createLogFile() throws IOException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String time = dateFormat.format(new Date());
		logFile = new File(root_path + logfile_header + time + ".txt");
		if (!logFile.exists())
			logFile.createNewFile();
	}

	/**
	 * 计算两个时间之间相差天数
	 *
	 * @param startDate
	 *            开始时间
	 * @param endDate
	 *            结束时间
	 * @return 相差天数（开始时间减去结束时间）
	 */
	private int daysBetween(Date startDate, Date endDate) {
		int days = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		long start_mills = calendar.getTimeInMillis();
		calendar.setTime(endDate);
		long end_mills = calendar.getTimeInMillis();
		// Integer division truncates toward zero, so only whole days count.
		days = (int) ((start_mills - end_mills) / DAY_TIME_MILLS);
		return days;
	}

	private void init() {
		File path = new File(root_path);
		if (!path.exists()) {
			path.mkdir();
		}
		try {
			purgeLogFile();
			createLogFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清理超过3天的日志文件
	 *
	 */
	private void purgeLogFile() {
		try {
			long now_time = System.currentTimeMillis();
			Date now = new Date(now_time);
			File path = new File(root_path);
			File[] files = path.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						long last_modify = files[i].lastModified();
						Date last_modify_date = new Date(last_modify);
						// now comes first, so older files give a positive count. A file 100 hours
						// old gives 360,000,000 / 86,400,000, which truncates to 4; that exceeds
						// 3, so the file is deleted. A file 80 hours old gives 3 and is kept.
						// Every regular file in the folder is checked, not only files with the log
						// header.
						int days = daysBetween(now, last_modify_date);
						if (days > 3) {
							files[i].delete();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (writer != null && writer.isAlive())
			writer.stop = true;
		if (mMessageQueue != null)
			mMessageQueue.clear();

	}

	public void log(String type, String contnet) {
		if (!debugMode)
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("[" + mFormatter.format(new Date()) + "]");
		sb.append(type);
		sb.append(contnet);
		sb.append("\r\n");
		if (mMessageQueue != null)
			mMessageQueue.add(sb.toString());
	}

	class LogWriter extends Thread {
		private boolean stop = false;

		@Override
		public void run() {
		}
	}

}
