/*
 * Drop-down menu with four shortcut rows: add friends, scan a QR code, start a group chat and show
 * the user's own QR code. The constructor inflates the layout, makes the window focusable and
 * outside-touchable on a transparent background, and binds each row to start its activity from the
 * host activity and then close the popup. toggle shows the menu below an anchor view or closes it
 * if it is already open.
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

import com.obvovik.tt.R;

public class AddPopupWindow extends PopupWindow {

    // 布局view
    private View contentView;

    @SuppressLint("InflateParams")
    public AddPopupWindow(final Activity activity) {
        // The inflater comes from the host activity so the layout uses its theme.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 引入popupwindow_add布局文件
        contentView = inflater.inflate(R.layout.popupwindow_add, null);
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获取焦点
        this.setFocusable(true);
        // 点击窗体外部时消失
        this.setOutsideTouchable(true);
        // 刷新弹出窗体
        this.update();

        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);

        // 添加朋友
        RelativeLayout re_addfriends = (RelativeLayout) contentView.findViewById(R.id.re_addfriends);

        re_addfriends.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到添加朋友
                activity.startActivity(new Intent(activity, AddFriendsActivity.class));
                // The popup is closed after the new screen starts, so it is gone when the user
                // comes back.
                AddPopupWindow.this.dismiss();
            }
        });

        // 扫一扫
        RelativeLayout re_saoyisao = (RelativeLayout) contentView.findViewById(R.id.re_saoyisao);

        re_saoyisao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到扫一扫
                activity.startActivity(new Intent(activity, QRcodeScanActivity.class));
                AddPopupWindow.this.dismiss();
            }
        });

        // 发起群聊
        RelativeLayout re_startgroupchat = (RelativeLayout) contentView.findViewById(R.id.re_startgroupchat);

        re_startgroupchat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到发起群聊
                activity.startActivity(new Intent(activity, CreatChatRoomActivity.class));
                AddPopupWindow.this.dismiss();
            }
        });

        // 邀请朋友
        RelativeLayout re_yaoqingren = (RelativeLayout) contentView.findViewById(R.id.re_yaoqingren);

        // This row opens the screen that creates the user's QR code.
        re_yaoqingren.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到生成我的二维码
                activity.startActivity(new Intent(activity, UserQRCodeCreateActivity.class));
                AddPopupWindow.this.dismiss();
            }
        });

    }

    /**
     * Shows the menu anchored below parent, pushed 17 pixels down, or dismisses it if showing;
     * taps outside it dismiss it too, because it is focusable and outside-touchable.
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            showAsDropDown(parent, 0, 17);
        } else {
            dismiss();
        }

    }

}
