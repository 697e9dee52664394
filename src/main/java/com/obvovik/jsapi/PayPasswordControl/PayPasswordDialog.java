/*
 * Builds and runs a modal payment-password dialog and reports the outcome through a JsBridge
 * callback. show inflates the layout and seeds the selected card. updateView then picks the
 * visible sections from config.type and from whether cards exist, and refreshCardList attaches two
 * CardListAdapter instances: a one-row summary and a full picker. Tapping the summary opens the
 * picker page, and picking a card stores its index and id and returns to the input page. The
 * callback receives a cancel, a request for a new card (ext 1), or the selected card with an MD5
 * of the entered password (ext 0).
 */
package com.obvovik.jsapi.PayPasswordControl;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.utils.ListViewUtil;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.ScreenUtils;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付密码输入框
 *
 */
public class PayPasswordDialog {

    /**
     * Type "simple" shows only the password input; any other type shows the card sections when
     * cards is non-empty. message is rendered as HTML in the message view.
     */
    public static class DialogConfig {
        public String title;
        public String message;

        public String type;
        public List<PayCard> cards;
    }

    /**
     * id is sent back with the password; name and iconUrl are only displayed by CardListAdapter.
     */
    public static class PayCard {
        public String id;
        public String name;
        public String iconUrl;
    }

    public Context context = null;
    public DialogConfig config = null;

    private Dialog dialog = null;//弹出框
    LinearLayout inputLayout;
    LinearLayout complexLayout;
    ListView paypassList;
    TextView titleView;
    PayPasswordView passwordView;
    RelativeLayout newCardLayout;
    LinearLayout selectCardLayout;
    ListView cardList;
    TextView messageView;

    /**
     * 构造函数
     *
     * @param context
     */
    public PayPasswordDialog(Context context, DialogConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Index into config.cards; CardListAdapter reads it for the summary row, and it is sent as
     * "index" with the password.
     */
    private int selectedIndex = 0;
    /**
     * Stays empty when there are no cards, so the result then carries an empty id.
     */
    private String selectedId = "";
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 显示dialog界面
     */
    public void show(final JsBridge.JsCallback callback) {
        // Every view field is looked up before updateView and refreshCardList run, because both
        // dereference these fields.
        View dv = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.dialog_paypassword, null);
        passwordView = (PayPasswordView) dv.findViewById(ResourceIds.ViewIds.paypass);
        titleView = (TextView) dv.findViewById(ResourceIds.ViewIds.tvPaypassTitle);
        messageView = (TextView) dv.findViewById(ResourceIds.ViewIds.tvPaypassMessage);
        messageView.setText(Html.fromHtml(config.message));
        paypassList = (ListView) dv.findViewById(ResourceIds.ViewIds.listPaypass);
        cardList = (ListView) dv.findViewById(ResourceIds.ViewIds.listSelectCard);
        complexLayout = (LinearLayout) dv.findViewById(ResourceIds.ViewIds.layoutComplex);
        inputLayout = (LinearLayout) dv.findViewById(ResourceIds.ViewIds.layoutInput);
        selectCardLayout = (LinearLayout) dv.findViewById(ResourceIds.ViewIds.layoutSelectCard);
        newCardLayout = (RelativeLayout)dv.findViewById(ResourceIds.ViewIds.layoutNewCard);
        // the card preselected at selectedIndex 0 pays unless another one is chosen
        if (config.cards != null && config.cards.size() > 0) selectedId = config.cards.get(0).id;
        updateView();
        refreshCardList();

        final LinearLayout btnClose = (LinearLayout)dv.findViewById(ResourceIds.ViewIds.btnPaypassClose);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog; only the close button, the
        // new-card row and password completion dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setContentView(dv);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is four fifths of the screen using integer division; for example 1080 px gives
        // 1080 - 216 = 864 px.
        lp.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.getScreenWidth(context) / 5;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        if(paypassList != null) {
            paypassList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showChangeTypePage();
                }
            });
        }

        if(cardList != null) {
            cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position maps straight into config.cards because the picker adapter is built
                    // in multi-row mode over the same list.
                    selectedIndex = position;
                    if (config != null && config.cards != null) {
                        PayCard card = config.cards.get(position);
                        selectedId = card.id;
                    }
                    // updateView hides the picker page again, and refreshCardList recreates both
                    // adapters so the summary row is rebuilt for the new card.
                    updateView();
                    refreshCardList();
                }
            });
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is reported before the input is reset and the dialog closed.
                callback.complete("cancel", null);
                passwordView.reset();
                dialog.dismiss();
            }
        });
        newCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ext "1" marks a request for a new card, with id, pass and index left empty.
                    JSONObject jo = new JSONObject("{\"id\":\"\",\"pass\":\"\",\"index\":\"\",\"ext\":\"1\"}");
                    callback.complete(null, jo);
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                }
                passwordView.reset();
                dialog.dismiss();
            }
        });

        passwordView.setPasswordCompletedListener(new PayPasswordView.PasswordCompletedListener() {
            @Override
            public void onPasswordIncomplete(String password) {
            }

            @Override
            public void onPasswordCompleted(String password) {
                try {
                    // Only the MD5 result is sent, never the typed digits; its toString value goes
                    // into the "pass" field.
                    String md5Value = Md5Util.md5(password).toString();
                    try {
                        // ext "0" marks a normal payment carrying the selected id, the digest and
                        // the selected index as strings.
                        JSONObject jo = new JSONObject("{\"id\":\"" + selectedId
                                + "\",\"pass\":\"" + md5Value + "\",\"index\":\"" + selectedIndex + "\",\"ext\":\"0\"}");
                        callback.complete(null, jo);
                    }
                    catch(JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                catch(NoSuchAlgorithmException ex) {
                    // If MD5 is unavailable, the callback gets an error string and no data; the
                    // dialog still closes below.
                    callback.complete("errorpassword:md5加密失败！", null);
                }

                passwordView.reset();
                dialog.dismiss();
            }
        });

    }

    /**
     * Returns to the input page: hides the picker, restores the title and focuses the password
     * input. config.type must be non-null because it is lower-cased.
     */
    public void updateView() {
        selectCardLayout.setVisibility(View.GONE);
        titleView.setText(config.title);
        passwordView.requestInputFocus();

        if(config.type.toLowerCase().equals("simple")) {
            paypassList.setVisibility(View.GONE);
            complexLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
        }
        else {
            // With no cards only the summary list is hidden; the other sections keep the
            // visibility they had before.
            if(config.cards != null && config.cards.size() > 0) {
                paypassList.setVisibility(View.VISIBLE);
                complexLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.VISIBLE);
            }
            else {
                paypassList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 切换交易方式
     */
    public void showChangeTypePage() {
        // Picker page: the summary, the complex section and the input are hidden so that only the
        // full card list shows.
        titleView.setText("更换交易方式");
        paypassList.setVisibility(View.GONE);
        complexLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.GONE);
        selectCardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新卡列表
     */
    public void refreshCardList() {
        // Does nothing without cards, leaving both lists without adapters; otherwise each list's
        // height is set by ListViewUtil from its new adapter.
        if(config.cards != null && config.cards.size() > 0) {
            paypassList.setAdapter(new CardListAdapter(this, context, config.cards));
            ListViewUtil.setListViewHeight(paypassList);

            cardList.setAdapter(new CardListAdapter(this, context, config.cards, false));
            ListViewUtil.setListViewHeight(cardList);
        }
    }

}
