/*
 * Backs a dropdown list of saved accounts, with one row per map in the list, showing the map's
 * "number" value next to a delete icon. Tapping the icon closes the owning PopupWindow and opens a
 * confirmation dialog. Confirming removes the account through LoginInfoHelper and broadcasts the
 * number so other components can react. The adapter never removes the entry from its own list, so
 * the row disappears only if whoever holds the list refreshes it after that broadcast.
 */
package com.obvovik.tt.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Utils.LoginInfoHelper;

import java.util.List;
import java.util.Map;

public class AccountDropdownAdapter extends BaseAdapter {
    private TextView titleView;
    private TextView contentView;
    private Button okButton;
    private Button cancelButton;
    private View deleteView;

    public static final String SETTINGS_INFO_KEY = "SETTING_Infos";

    private Context context = null;
    /**
     * Each map must hold a String under "number". Both getView and the delete handler cast it, so
     * any other type throws ClassCastException.
     */
    private List<Map<String, Object>> accountList;
    private PopupWindow popupWindow = null;

    public AccountDropdownAdapter(Activity context, PopupWindow popWin, List<Map<String, Object>> list) {
        super();
        this.context = context;
        this.popupWindow = popWin;
        this.accountList = list;
    }

    public int getCount() {
        return accountList.size();
    }

    public Object getItem(int position) {
        return accountList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        // Rows are recycled. A new row inflates dropbox_list_item and stores its TextView in an
        // ItemHolder tag, while a recycled row reads the holder back instead of searching its
        // views again.
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.dropbox_list_item, null);
            holder.textView = (TextView) convertView
                    .findViewById(R.id.item_text);
            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // 每次都取当前行的删除按钮，避免复用视图时监听器挂到别的行上
        deleteView = (View) convertView
                .findViewById(R.id.dropbox_delete);

        holder.textView.setText((String) accountList.get(position).get("number"));
        // The listener is replaced on every bind, and position is captured as final, so it reads
        // the number from the list when tapped rather than when bound.
        deleteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog((String)accountList.get(position).get("number"));
                popupWindow.dismiss();
            }
        });

        return convertView;
    }

    private void showDeleteDialog(final String number){

        // The dialog is shown before its window is configured. The window's content is then
        // replaced by confirm_dialog, so the ids looked up below resolve against that layout.
        final AlertDialog dialog =  new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        android.view.Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER_HORIZONTAL);//窗口水平居中。

        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        // A dimAmount of 0 leaves the screen behind undimmed. With zero decor padding and
        // FILL_PARENT width, the dialog spans the full width, centred horizontally.
        lp.dimAmount = 0.0f;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        window.setContentView(R.layout.confirm_dialog);
        titleView = (TextView) window.findViewById(R.id.tv_dialog_alert_Title);

        contentView = (TextView) window.findViewById(R.id.tv_dialog_alert_content);
        contentView.setText("您确定删除TT账号" + number + "?");

        okButton = (Button) window.findViewById(R.id.btn_dialog_alert_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored login is removed first, then the broadcast carries the deleted number
                // in the "message" extra, and only then is the dialog closed.
                LoginInfoHelper.remove(context,number);
                Intent delAccountInfoIntent = new Intent("com.obvovik.tt.DROPBOX_SEND_LOGIN_DELEACCOUNT");
                delAccountInfoIntent.putExtra("message",number);
                context.sendBroadcast(delAccountInfoIntent);
                dialog.cancel();
            }
        });
        cancelButton = (Button) window.findViewById(R.id.btn_dialog_alert_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Caches the row's text view so recycled rows skip findViewById. The delete view is not cached
     * here.
     */
    static class ItemHolder {
        TextView textView;
    }
}
