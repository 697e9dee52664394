/*
 * Lets the user send a one-to-one red packet. The activity takes the target chat from its
 * launching intent and checks and formats the amount as it is typed. On send it opens a web page
 * and passes the title, amount and recipient as query parameters. The page reports its result by
 * broadcast: the receiver then builds an outgoing red-packet chat message, stores it, sends it
 * over the chat connection, broadcasts it to the UI and closes the screen. The receiver uses the
 * title saved by the send click as the message content, so a send click has to come before the
 * success broadcast.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.SendType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.utils.StatusBarHelper;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ActivityHelper;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目名称：发一对一红包页面
 * 类详细说明：发红包页面
 */
public class RedpacketsPersendActivity extends BaseActivity {

    private TextView titleView = null;
    private Context context;
    private TextView contentView = null;
    private EditText amountEdit = null;
    private TextView amountLabel = null;
    private Button sendButton;
    /**
     * String form of the contact's sessionId, passed to the web page as the touserid parameter.
     */
    private String toUserId = null;
    /**
     * The same sessionId kept as an int; the receiver uses it as the ownerId of the stored
     * message.
     */
    private int chatType = 0;
    /**
     * Set on every send click and read later by the receiver as the chat message content, so it
     * carries the title of the most recent send.
     */
    private String redpacketTitle = null;

    /**
     * Chat item passed in under "redpacketreceive"; this screen uses only its contact's sessionId.
     */
    public ChatItem redpacketMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpackets_persend);
        context = this;
        // Registered before the views are looked up; the receiver touches fields only when a
        // broadcast arrives.
        registerHybridReceiver();

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("发红包");

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is expected to be present, because its contact is dereferenced right away.
            redpacketMessage = (ChatItem) intent.getSerializableExtra("redpacketreceive");
            toUserId = String.valueOf(redpacketMessage.contact.userInfo.sessionId);
            chatType = redpacketMessage.contact.userInfo.sessionId;
        }

        //发红包按钮
        sendButton = (Button) findViewById(R.id.button_redpersonsend);
        //金额
        amountLabel = (TextView) findViewById(R.id.tv_input_number);
        //输入的金额
        amountEdit = (EditText) findViewById(R.id.et_enter_value);
        //输入金额的改变监听
        amountEdit.addTextChangedListener(new AmountTextWatcher());

        //红包内容
        contentView = (TextView) findViewById(R.id.et_redpacket_content);
        // The greeting field uses the same watcher class, so editing the greeting also re-runs the
        // checks on the amount field, because the watcher always reads amountEdit.
        contentView.addTextChangedListener(new AmountTextWatcher());

        //发一对一红包
        sendButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context,
                        MyWebBrowserActivity.class);

                // A blank or whitespace-only greeting falls back to the default title; a non-blank
                // greeting is kept as typed, untrimmed.
                if (!TextUtils.isEmpty(contentView.getText().toString().trim())) {
                    redpacketTitle = contentView.getText().toString();
                } else {
                    redpacketTitle = "大吉大利 财源滚滚";
                }

                // The title is passed through Uri.encode because it can contain spaces and
                // non-ASCII characters, and the amount is inserted trimmed but otherwise as typed.
                // Both typ and count carry the person send type's value.
                intent.putExtra(
                        "url",
                        AppConfig.sendRedPacketPath + "?typ="
                                + SendType.SEND_TYP_PERSON.getValue() + "&title="
                                + Uri.encode(redpacketTitle) + "&amt="
                                + amountEdit.getText().toString().trim() + "&touserid=" + toUserId + "&count="
                                + SendType.SEND_TYP_PERSON.getValue());
                startActivity(intent);
            }
        });

        // 初始化状态栏
        initStatusBar();
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private PersendMessageReceiver receiver;
    /**
     * 注册广播接收器
     */
    public void registerHybridReceiver() {
        // Kept in a field so that onDestroy unregisters this same instance.
        receiver = new PersendMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
        // 注册广播接受者
        ActivityHelper.registerAppReceiver(this, receiver, intentFilter);
    }


    // 状态栏Helper
    private void initStatusBar() {
        // The translucent status flag exists only from KitKat on; the tint helper then colours the
        // bar behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setStatusBarTintResource(R.color.redpacket_systemBar_color);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // OR sets just the translucent bit and leaves the other window flags alone; AND with the
        // complement clears only that bit.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /*
     * 接收H5页面消息的广播接收器
     */
    public class PersendMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; the web page's report comes as the module, evt and obj
            // extras.
            if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED"
                    .equals(intent.getAction())) {

                String module = intent.getStringExtra("module");
                String event = intent.getStringExtra("evt");
                String objstr = intent.getStringExtra("obj");
                JSONObject object = null;
                try {
                    // An empty obj ends handling here, so no message is built.
                    if (TextUtils.isEmpty(objstr)) return;
                    object = new JSONObject(objstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSAPI",
                            "in JSBroadcastReceiver JSONException: "
                                    + e.toString());
                } catch (Exception e) {
                    Log.e("JSAPI", "in JSBroadcastReceiver allother: "
                            + e.toString());
                }

                Log.i("JSAPI", "in JSBroadcastReceiver module: " + module
                        + ",evt:" + event + ",objstr:" + objstr);
                // Only a "redpackage" module with a "success" event goes on to build a message.
                if (module.equals("redpackage")) {
                    if (event.equals("success")) {
                        String redId = object.optString("id");
                        String redType = object.optString("type");

                        // The type arrives as text and is parsed to an int. Only the person type
                        // builds a message and closes the screen; any other type is ignored and
                        // the activity stays open.
                        if (Integer.parseInt(redType) == SendType.SEND_TYP_PERSON
                                .getValue()) {

                            ChatMessage chatMessage = new ChatMessage();
                            // The current timestamp is stored in receiverId.
                            chatMessage.receiverId = TimeUtils.getCurrentTimestamp();
                            chatMessage.ownerId = chatType;
                            chatMessage.incoming = false;
                            chatMessage.msgType = MessageType.RED_PACKET_MSG.getValue();
                            chatMessage.read = false;
                            chatMessage.content = redpacketTitle;
                            // The sender part marks the packet as unopened and holds the packet
                            // id, which ties this chat message to the packet the web page created.
                            chatMessage.sender.dealFlag = TeamNotifyType.RPUNOPENED.getValue();
                            chatMessage.sender.dealId = redId;
                            // The store returns the saved message id. Only a positive id leads to
                            // sending and the two UI broadcasts.
                            int msgId = MessageStore.getInstance(RedpacketsPersendActivity.this.context)
                                    .saveAndNotifyChatMessage(chatMessage);
                            if (msgId > 0) {
                                // The stored id goes into the length field before the message is
                                // handed to the chat connection.
                                chatMessage.length = msgId;
                                ChatConnection.getInstance(RedpacketsPersendActivity.this.context)
                                        .sendMessage(chatMessage);

                                {
                                    // notify the UI
                                    Intent udpateIntent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                                    // The same message goes out twice: first as a general object
                                    // update, then on the red-packet-specific action.
                                    udpateIntent.putExtra("object", chatMessage);
                                    RedpacketsPersendActivity.this.context.sendBroadcast(udpateIntent);
                                }
                                {
                                    // notify the UI of being a red packet
                                    Intent udpateIntent = new Intent("com.obvovik.tt.CHAT_REDPACKET_RECEIVED");
                                    udpateIntent.putExtra("object", chatMessage);
                                    RedpacketsPersendActivity.this.context.sendBroadcast(udpateIntent);
                                }
                            }

                            // Reached for every person-type success, whether or not the store
                            // returned a positive id.
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the amount field to at most two decimals and no leading zero before a digit. It
     * enables send only for a non-empty amount of 200 or less and mirrors the amount in the label.
     */
    class AmountTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // The amount formatting below works on the amount field, whichever field changed.
            s = amountEdit.getText();
            // Measured before any rewriting below, so it reflects what the user typed.
            boolean hasValue = amountEdit.getText().length() > 0;
            Double amount = 0D;
            if (s.toString().contains(".")) {
                // Cuts anything past two decimals. For "12.345", length 6 minus 1 minus dot index
                // 2 gives 3, which is more than 2, so the text becomes subSequence(0, 5), "12.34".
                // The setText call fires the watcher again, and that pass finds nothing to cut.
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3);
                    amountEdit.setText(s);
                    amountEdit.setSelection(s.length());
                }
            }
            // A lone "." becomes "0." with the cursor placed after the dot.
            if (s.toString().trim().equals(".")) {
                s = "0" + s;
                amountEdit.setText(s);
                amountEdit.setSelection(2);
            }

            // A leading zero followed by anything but a dot is cut back to "0": "05" becomes "0".
            // This pass returns without touching the button or label, and the setText call runs
            // the watcher again to update them.
            if (s.toString().startsWith("0")
                    && s.toString().trim().length() > 1) {
                if (!s.toString().substring(1, 2).equals(".")) {
                    amountEdit.setText(s.subSequence(0, 1));
                    amountEdit.setSelection(1);
                    return;
                }
            }

            if (!amountEdit.getText().toString().equals("")) {
                // Parses the current field text, so "0." gives 0.0.
                amount = Double.valueOf(amountEdit.getText().toString());
            }

            if (hasValue) {
                // Exactly 200 is still allowed; 250 disables send, but the label still shows
                // "¥250.00".
                if (amount > 200.0) {
                    sendButton.setEnabled(false);
                    amountLabel.setText("\u00A5"
                            + formatAmount(amount));
                } else {
                    sendButton.setEnabled(true);
                    amountLabel.setText("\u00A5"
                            + formatAmount(amount));
                }
            } else {
                // An empty field disables send and resets the label to zero.
                sendButton.setEnabled(false);
                amountLabel.setText("\u00A50.00");
            }
        }
    }

    /**
     * Pattern "0.00" always shows at least one integer digit and exactly two decimals: 5 becomes
     * "5.00" and 0.5 becomes "0.50".
     */
    public static String formatAmount(double num) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(num);
    }
}
