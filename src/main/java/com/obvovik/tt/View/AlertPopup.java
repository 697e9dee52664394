/*
 * Shows a confirm/cancel popup that is built from the dialog_alert layout, sized to 80% of the
 * screen width and dropped below an anchor view. The constructor inflates the layout and
 * configures the window before it wires the two buttons. Each button dismisses the popup first and
 * then calls the matching method of the optional listener, so callbacks run after the window has
 * closed.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovik.tt.R;

public class AlertPopup extends PopupWindow {

    private Context context;
    private TextView titleView;
    private TextView messageView;
    private View okButton;
    private View cancelButton;

    /**
     * Stays null until setListener is called; while it is null, button clicks only dismiss the
     * popup.
     */
    private AlertListener listener;

    public AlertPopup(Context context) {
        super(context);
        this.context = context;
        // initViews reads the context field, so the context must be assigned before this call.
        initViews();
    }

    private void initViews() {
        // 加载弹窗布局
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_alert, null);
        setContentView(contentView);

        // 设置弹窗基础属性
        setupWindow();

        // 初始化控件
        titleView = (TextView) contentView.findViewById(R.id.tv_dialog_alert_Title);
        messageView = (TextView) contentView.findViewById(R.id.tv_dialog_alert_message);
        okButton = contentView.findViewById(R.id.btn_dialog_alert_ok);
        cancelButton = contentView.findViewById(R.id.btn_cancel);

        // 设置点击事件
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onConfirm();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onCancel();
            }
        });
    }

    // 设置弹窗基础样式
    private void setupWindow() {
        // 透明背景
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 宽度占屏幕80%
        setWidth((int)(context.getResources().getDisplayMetrics().widthPixels * 0.8));
        // 高度自适应内容
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 可点击外部消失
        setFocusable(true);
        setOutsideTouchable(true);
        update();
    }

    // 显示弹窗（锚定View）
    public void showBelow(View anchorView) {
        // The x offset is half the absolute gap between the anchor width and the popup width set
        // in setupWindow; e.g. anchor 200 px and popup 800 px give |200-800|/2 = 300 px to the
        // right, 20 px below the anchor.
        showAsDropDown(anchorView, Math.abs((anchorView.getWidth() - getWidth())/2), 20);
    }

    // 设置监听
    public void setListener(AlertListener listener) {
        this.listener = listener;
    }
    /**
     * The callback for popup buttons: onConfirm fires from the ok button and onCancel from
     * btn_cancel.
     */
    public interface AlertListener {
        void onConfirm();
        void onCancel();
    }
}
