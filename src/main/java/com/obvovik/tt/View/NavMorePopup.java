/*
 * Builds the drop-down of a one-to-one chat's top bar from popupwindow_navmore, for the given
 * contact row and activity. The constructor sizes the popup to its content and wires the shop,
 * red-packet and profile entries. The shop entry looks up the contact's company in CompanyStore
 * and opens its shop page in the in-app browser. The other entries start their screens with the
 * chat item. Every entry dismisses the popup after acting, and toggle shows it under an anchor
 * view or hides it.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.contact.CompanyStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TeamMessagePacket;

/**
 * Drop-down menu of a one-to-one chat's top bar: the contact's company shop, a red packet to the
 * contact, the contact's profile. Each entry starts its screen, then closes the popup.
 */
public class NavMorePopup extends PopupWindow {

    private View contentView;

    @SuppressLint("InflateParams")
    public NavMorePopup(final ChatItem chatItem, final Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow_navmore, null);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a touch outside the menu or the back key closes it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // A fully transparent background, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setAnimationStyle(R.style.AnimationPreview);

        // 店铺: the shop of the contact's company
        RelativeLayout re_showshop = (RelativeLayout) contentView.findViewById(R.id.re_showshop);
        re_showshop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The company is looked up by the contact's sessionId.
                TeamMessagePacket company = CompanyStore.getInstance(activity).loadCompany(chatItem.contact.userInfo.sessionId, null);
                // No company, or a code of 0 or below, counts as not in a company and only shows a
                // toast.
                if (company != null && company.code > 0) {
                    Intent intent = new Intent(activity, MyWebBrowserActivity.class);
                    // The shop URL is shopPath followed directly by the company code, then
                    // "&isapp=true"; shopPath must therefore end where the code belongs.
                    intent.putExtra("url", AppConfig.shopPath + company.code + "&isapp=true");
                    intent.putExtra("title", company.operator);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, "尚未加入任何公司", Toast.LENGTH_SHORT).show();
                }
                // Runs on both branches, so the menu closes even when only the toast is shown.
                NavMorePopup.this.dismiss();
            }
        });

        // 发红包
        RelativeLayout re_transaction = (RelativeLayout) contentView.findViewById(R.id.re_transaction);
        re_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RedpacketsPersendActivity.class);
                intent.putExtra("redpacketreceive", chatItem);
                activity.startActivity(intent);
                NavMorePopup.this.dismiss();
            }
        });

        // 详细资料
        RelativeLayout re_popwindow_profile = (RelativeLayout) contentView.findViewById(R.id.re_popwindow_profile);
        re_popwindow_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("withitem", chatItem);
                activity.startActivity(intent);
                NavMorePopup.this.dismiss();
            }
        });
    }

    public void toggle(View parent) {
        if (!isShowing()) {
            // Shown below the anchor, 17 pixels down; a second call while it is showing dismisses
            // it.
            showAsDropDown(parent, 0, 17);
        } else {
            dismiss();
        }
    }
}
