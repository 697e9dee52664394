/*
 * Lets the user enter a per-packet amount and a packet count for an equal-share red packet, shows
 * the running total, and opens a web page with those values to carry out the send. One text
 * watcher keeps the amount field to a valid two-decimal form, recomputes amount times count, and
 * enables the send button only when both fields are filled, the total is at most 200 and the count
 * does not exceed memberCount. memberCount must be non-null before onCreateView runs, and the
 * watcher parses it as an integer. It can be set directly or by onResult with a ChatItem. When
 * onResult gets a NameCount, it builds a red packet message from it and the title chosen at the
 * last send click, saves it, sends it, broadcasts it and finishes the activity.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.R;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.NameCount;
import com.obvovik.tt.model.SendType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.utils.TimeUtils;

import java.text.DecimalFormat;

public class AverageRedPacketFragment extends Fragment implements ResultCallback
{
	private EditText valueInput = null;
	private EditText countInput = null;
	private TextView totalText = null;
	private Button sendButton = null;
	/**
	 * Holds the host activity, cast in onAttach, so attaching fails at once if the host does not
	 * implement ResultCallback.
	 */
	private ResultCallback listener = null;
	private Context context;
	private TextView titleInput = null;
	/**
	 * Set on each send click and reused as the message content in onResult, so that message
	 * carries the title of the most recent click.
	 */
	private String title = null;
	public ChatItem groupInfo;
	/**
	 * A decimal string compared with the count field through Integer.parseInt; an empty string
	 * skips the hint in onCreateView.
	 */
	public String memberCount = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_average, container,
				false);
		context = view.getContext();
		totalText = (TextView) view.findViewById(R.id.tv_input_number);
		totalText.setText("¥0.00");
		sendButton = (Button) view.findViewById(R.id.button_average_send);
		valueInput = (EditText) view.findViewById(R.id.et_enter_value);
		countInput = (EditText) view.findViewById(R.id.et_enter_rednumber);
		titleInput = (EditText) view.findViewById(R.id.et_average_redtitle);
		// The same watcher is on all three fields; it formats the amount field.
		valueInput.addTextChangedListener(new AmountWatcher());
		countInput.addTextChangedListener(new AmountWatcher());
		titleInput.addTextChangedListener(new AmountWatcher());
		// The hint is built only when a member count is known, so an empty string leaves the
		// layout's own hint in place.
		if (!memberCount.equals(""))
		{
			countInput.setHint("本群共" + memberCount + "人");
		}
		sendButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent webIntent = new Intent(context,
						MyWebBrowserActivity.class);
				// A blank or whitespace-only title falls back to a fixed default title; a
				// non-blank title is used as typed, without trimming.
				if (TextUtils.isEmpty(titleInput.getText().toString().trim()))
				{
					title = "大吉大利 财源滚滚";
				}
				else
				{
					title = titleInput.getText().toString();
				}
				// The title is URL-encoded; the other values are joined into the query string as typed.
				webIntent.putExtra(
						"url",
						AppConfig.sendRedPacketPath + "?typ="
								+ SendType.SEND_TYP_AVERAGE.getValue() + "&title="
								+ Uri.encode(title) + "&amt="
								+ valueInput.getText().toString().trim()
								+ "&count="
								+ countInput.getText().toString().trim());
				startActivity(webIntent);
			}

		});
		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A failed cast is rethrown as a ClassCastException whose message names the activity.
			listener = (ResultCallback) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ "must implement DataLoadListener");
		}
	}

	@Override
	public void onResult(Object object)
	{
		// Only NameCount and ChatItem are handled; any other object is ignored.
		if (object instanceof NameCount)
		{
			NameCount nameCount = (NameCount) object;
			ExtendedMessage group = new ExtendedMessage();
			// teamId gets the current timestamp rather than a team id, and fromUid and fileName
			// take the NameCount's count and name.
			group.teamId = TimeUtils.getCurrentTimestamp();
			group.content = title;
			group.fromUid = nameCount.count;
			group.toUid = AppConfig.currentUser.sessionId;
			group.status = TeamNotifyType.RPUNOPENED.getValue();
			group.read = false;
			group.msgSeq = MessageType.RED_PACKET_MSG.getValue();
			group.deleted = false;
			group.fileName = nameCount.name;
			// A positive result is treated as success and stored in flag before sending, so the
			// sent and broadcast message carries the saved value.
			int result = MessageStore.getInstance(context).saveTeamMessage(
					group);
			if (result > 0)
			{
				group.flag = result;
				TeamChatManager.getInstance(context).sendTeamMessage(group);
				Intent intent = new Intent(
						"com.obvovik.tt.COMMON_OBJECT_ACTION");
				intent.putExtra("object", group);
				context.sendBroadcast(intent);
				Intent intent2 = new Intent("com.obvovik.tt.CHAT_REDPACKET_RECEIVED");
				intent2.putExtra("object", group);
				context.sendBroadcast(intent2);
			}
			// The activity is finished whether or not the save succeeded.
			getActivity().finish();
		}
		else if (object instanceof ChatItem)
		{
			ChatItem group = (ChatItem) object;
			// Stores the team's member count as text, for example 35 becomes "35", for the hint
			// and the count check.
			memberCount = group.team.config.memberCount + "";
		}
	}

	/**
	 * Recomputes the total and the send button state on every change, using the current text of
	 * the amount and count fields rather than the text passed in.
	 */
	class AmountWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// The amount formatting below works on the amount field, whichever field changed.
			s = valueInput.getText();
			// These flags hold the field lengths as they were on entry, before any of the edits
			// below.
			boolean value = valueInput.getText().length() > 0;
			boolean number = countInput.getText().length() > 0;
			int digits = 2;
			Double money = 0.0;
			Double packetCount = 0.0;
			if (s.toString().contains("."))
			{
				// Keeps at most two digits after the dot: "12.345" has the dot at index 2, 6 - 1 -
				// 2 = 3 > 2, so it is cut to index 5 as "12.34" with the caret at the end; setText
				// runs this watcher again.
				if (s.length() - 1 - s.toString().indexOf(".") > digits)
				{
					s = s.toString().subSequence(0,
							s.toString().indexOf(".") + digits + 1);
					valueInput.setText(s);
					valueInput.setSelection(s.length());
				}
			}
			// A lone "." becomes "0.", with the caret placed after the dot.
			if (s.toString().trim().equals("."))
			{
				s = "0" + s;
				valueInput.setText(s);
				valueInput.setSelection(2);
			}

			// A leading zero followed by anything but a dot is cut back to "0", so "05" becomes
			// "0"; the early return skips the total, which the watcher run started by setText
			// recomputes.
			if (s.toString().startsWith("0")
					&& s.toString().trim().length() > 1)
			{
				if (!s.toString().substring(1, 2).equals("."))
				{
					valueInput.setText(s.subSequence(0, 1));
					valueInput.setSelection(1);
					return;
				}
			}
			if (!valueInput.getText().toString().equals(""))
			{
				// Double.valueOf accepts forms such as "0." left by the steps above.
				money = Double.valueOf(valueInput.getText().toString());
			}
			if (!countInput.getText().toString().equals(""))
			{
				packetCount = Double.valueOf(countInput.getText().toString());
			}
			// The total is amount times count; with "1.50" and "4" it shows ¥6.00, and with an
			// empty count it shows ¥0.00.
			if (value)
			{
				totalText.setText("¥"
						+ formatAmount(money * packetCount));
			}
			else
			{
				totalText.setText("¥0.00");
			}

			if (value & number)
			{
				// The limit is on the total, so 25 per packet for 10 packets gives 250 and
				// disables sending.
				if (money * packetCount > 200)
				{
					sendButton.setEnabled(false);
					totalText.setText("¥"
							+ formatAmount(money * packetCount));
				}
				else
				{
					// More packets than group members disables sending; with memberCount "8" and a
					// count of "9" the button is turned off.
					if (Integer.parseInt(memberCount) >= Integer.parseInt(countInput.getText().toString()))
					{
						sendButton.setEnabled(true);
						totalText.setText("¥"
								+ formatAmount(money * packetCount));
					}
					else
					{
						sendButton.setEnabled(false);
						totalText.setText("¥"
								+ formatAmount(money * packetCount));
					}
				}
			}
			else
			{
				sendButton.setEnabled(false);
			}
		}
	}

	/**
	 * The "0.00" pattern always gives two decimals and at least one integer digit, so 6 gives
	 * "6.00" and 0.5 gives "0.50".
	 */
	public static String formatAmount(double money)
	{
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		return decimalFormat.format(money);
	}
}
