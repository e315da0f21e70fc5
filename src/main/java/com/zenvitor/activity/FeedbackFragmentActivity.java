/*
 * Shows the feedback conversation, read from the feedback service, as plain text and sends new
 * messages through the same service. onCreate and every successful send redraw the whole history
 * with showConversation. An empty box is refused with a toast before anything is sent, and a
 * failed send keeps the typed text.
 */
package com.zenvitor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.suncoamba.goaction.R;
import com.zenvitor.util.ToastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feedback conversation: the messages so far (opening the screen marks them read), a text box and
 * a Send button that sends the text through the feedback service.
 */
public class FeedbackFragmentActivity extends FragmentActivity {

	private TextView tvHistory;
	private EditText etFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		tvHistory = (TextView) findViewById(R.id.tv_feedback_history);
		etFeedback = (EditText) findViewById(R.id.et_feedback);
		((Button) findViewById(R.id.btn_feedback_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		showConversation();
	}

	private void send() {
		// Trimmed, so a message of only spaces counts as empty.
		String text = etFeedback.getText().toString().trim();
		if (text.length() == 0) {
			ToastManager.showText(this, getString(R.string.feedback_empty));
			return;
		}
		try {
			// Any exception from the service is reported with a toast, and the text box is left as
			// it was.
			FeedbackAPI.sendFeedback(text);
		} catch (Exception e) {
			ToastManager.showText(this, getString(R.string.feedback_send_failed));
			return;
		}
		// Cleared only after a successful send.
		etFeedback.setText("");
		ToastManager.showText(this, getString(R.string.feedback_sent));
		showConversation();
	}

	private void showConversation() {
		StringBuilder sb = new StringBuilder();
		try {
			// Each entry is a JSON object with time, from and content; a missing key gives 0 or an
			// empty string through the opt getters.
			JSONArray conversation = FeedbackAPI.readConversation();
			for (int i = 0; i < conversation.length(); i++) {
				JSONObject m = conversation.getJSONObject(i);
				// time is epoch milliseconds, formatted to the minute. Messages whose from equals
				// FROM_USER are labelled as the user's, and all others as the service's.
				sb.append(DateFormat.format("yyyy-MM-dd HH:mm", m.optLong("time"))).append("  ")
						.append(FeedbackAPI.FROM_USER.equals(m.optString("from")) ? getString(R.string.feedback_me) : getString(R.string.feedback_service))
						.append(":\n").append(m.optString("content")).append("\n\n");
			}
		} catch (Exception e) {
			// On error, the exception message is appended after whatever history was already
			// built.
			sb.append(e.getMessage());
		}
		// An empty result shows the no-message text instead of a blank view.
		tvHistory.setText(sb.length() == 0 ? getString(R.string.feedback_no_message) : sb.toString());
	}
}
