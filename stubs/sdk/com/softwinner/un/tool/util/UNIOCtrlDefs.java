/*
 * Stand-in for the Allwinner "UN" camera SDK's UNIOCtrlDefs (com.softwinner.un.tool): the binary
 * payloads of search replies and ioctrl messages. Layouts (the stand-in camera uses the same ones):
 * all ints are 4-byte little-endian; strings are UTF-8, zero-padded to their field size.
 *   LanSearchInfo        UID[20] IP[16]
 *   AW_cdr_set_cmd       int value
 *   AW_cdr_handle_file   fileName[256]
 *   AW_cdr_get_file_list int totalCnt, int currentIndex, int len, filelist[len]
 *                        (filelist: UTF-8 "<path>:<bytes>;" entries, pages joined by the app)
 *   AW_cdr_tf_capacity   int total, int remain (MB)
 *   AW_cdr_net_config    firmware_version[32], int work_mode, int record_status, int video_resolution
 * Every constructor reads what is there and leaves missing fields at zero/empty.
 */
package com.softwinner.un.tool.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public class UNIOCtrlDefs {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static ByteBuffer wrap(byte[] data, int offset) {
		if (data == null) {
			data = new byte[0];
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.position(Math.min(Math.max(offset, 0), data.length));
		return buf.order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int readInt(ByteBuffer buf) {
		return buf.remaining() >= 4 ? buf.getInt() : 0;
	}

	private static byte[] readBytes(ByteBuffer buf, int size) {
		byte[] out = new byte[size];
		buf.get(out, 0, Math.min(size, buf.remaining()));
		return out;
	}

	private static String text(byte[] field) {
		int end = 0;
		while (end < field.length && field[end] != 0) {
			end++;
		}
		return new String(field, 0, end, UTF8);
	}

	public static class LanSearchInfo {
		private static final int UID_SIZE = 20;
		private static final int IP_SIZE = 16;

		public byte[] UID;
		public byte[] IP;

		public LanSearchInfo(byte[] data, int offset) {
			ByteBuffer buf = wrap(data, offset);
			UID = readBytes(buf, UID_SIZE);
			IP = readBytes(buf, IP_SIZE);
		}

		public static int getTotalSize() {
			return UID_SIZE + IP_SIZE;
		}

		@Override
		public String toString() {
			return "LanSearchInfo[UID=" + text(UID) + ", IP=" + text(IP) + "]";
		}
	}

	public static class AW_cdr_set_cmd {
		public static byte[] combindContent(int value) {
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
		}
	}

	public static class AW_cdr_handle_file {
		private static final int NAME_SIZE = 256;

		public byte[] fileName;

		public AW_cdr_handle_file(byte[] data) {
			fileName = readBytes(wrap(data, 0), NAME_SIZE);
		}

		public static int getTotalSize() {
			return NAME_SIZE;
		}

		public static byte[] combindContent(byte[] name) {
			return Arrays.copyOf(name, NAME_SIZE);
		}

		@Override
		public String toString() {
			return "AW_cdr_handle_file[fileName=" + text(fileName) + "]";
		}
	}

	public static class AW_cdr_get_file_list {
		public int totalCnt;
		public int currentIndex;
		public byte[] filelist;

		public AW_cdr_get_file_list(byte[] data) {
			ByteBuffer buf = wrap(data, 0);
			totalCnt = readInt(buf);
			currentIndex = readInt(buf);
			int len = readInt(buf);
			filelist = readBytes(buf, Math.max(0, Math.min(len, buf.remaining())));
		}

		@Override
		public String toString() {
			return "AW_cdr_get_file_list[totalCnt=" + totalCnt + ", currentIndex=" + currentIndex
					+ ", len=" + filelist.length + "]";
		}
	}

	public static class AW_cdr_tf_capacity {
		public int total;
		public int remain;

		public AW_cdr_tf_capacity(byte[] data) {
			ByteBuffer buf = wrap(data, 0);
			total = readInt(buf);
			remain = readInt(buf);
		}

		@Override
		public String toString() {
			return "AW_cdr_tf_capacity[total=" + total + ", remain=" + remain + "]";
		}
	}

	public static class AW_cdr_net_config {
		private static final int VERSION_SIZE = 32;

		public String firmware_version;
		public int work_mode;
		public int record_status;
		public int video_resolution;

		public AW_cdr_net_config(byte[] data) {
			ByteBuffer buf = wrap(data, 0);
			firmware_version = text(readBytes(buf, VERSION_SIZE));
			work_mode = readInt(buf);
			record_status = readInt(buf);
			video_resolution = readInt(buf);
		}

		@Override
		public String toString() {
			return "AW_cdr_net_config[firmware_version=" + firmware_version + ", work_mode=" + work_mode
					+ ", record_status=" + record_status + ", video_resolution=" + video_resolution + "]";
		}
	}
}
