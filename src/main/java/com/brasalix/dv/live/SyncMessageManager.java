/*
 * Parses the text with G.DV.parse and requires a mode line. When absent, state defaults to -1, and
 * event and pasttime to 0.
 */
package com.brasalix.dv.live;

import android.os.Message;

import com.brasalix.dv.biz.G;

import java.util.Map;

/**
 * Turns a camera message (key=value lines: mode, state, event, pasttime) into a Message with
 * what=0 and a SyncStateMessage.
 */
public class SyncMessageManager {

	public static Message parseSyncMessage(String text) {
		Map<String, String> m = G.DV.parse(text);
		if (m == null || !m.containsKey("mode")) return null;
		try {
			SyncStateMessage s = new SyncStateMessage();
			s.mode = Integer.parseInt(m.get("mode"));
			s.state = m.containsKey("state") ? Integer.parseInt(m.get("state")) : -1;
			s.event = m.containsKey("event") ? Integer.parseInt(m.get("event")) : 0;
			s.pasttime = m.containsKey("pasttime") ? Integer.parseInt(m.get("pasttime")) : 0;
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = s;
			return msg;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
