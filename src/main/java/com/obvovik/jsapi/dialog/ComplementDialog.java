/*
 * Shows a modal input dialog with a title, a message, a given text and a text field, and hands the
 * typed text to a JS callback. show builds and displays everything and focuses the field; the done
 * button completes the callback with the text, while the close button dismisses without completing
 * it. dismiss can close the dialog from outside.
 */
package com.obvovik.jsapi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds.LayoutIds;
import com.obvovik.jsapi.ResourceIds.ViewIds;
import com.obvovik.jsapi.core.JsBridge.JsCallback;
import com.obvovik.utils.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ComplementDialog {
  /**
   * Texts for the three labels; any left null shows as empty text.
   */
  public static class Labels {
    public String title = null;
    public String message = null;
    public String given = null;
  }

  public Context context = null;
  private Dialog dialog = null;
  private Labels info = null;

  public ComplementDialog(Context context, Labels info) {
    this.context = context;
    this.info = info;
  }

  /**
   * Each call inflates a fresh layout and creates a new Dialog, replacing the reference dismiss
   * uses.
   */
  public void show(final JsCallback callback) {
    View layout = LayoutInflater.from(context).inflate(LayoutIds.dialog_complement, null);
    TextView tvTitle = (TextView) layout.findViewById(ViewIds.tvComplementTitle);
    tvTitle.setText(info.title);
    TextView tvMessage = (TextView) layout.findViewById(ViewIds.tvComplementMessage);
    tvMessage.setText(info.message);
    TextView tvGiven = (TextView) layout.findViewById(ViewIds.tvComplementGiven);
    tvGiven.setText(info.given);
    final EditText editText = (EditText) layout.findViewById(ViewIds.etComplementInput);
    Button done = (Button) layout.findViewById(ViewIds.btnComplementDone);
    final LinearLayout close = (LinearLayout) layout.findViewById(ViewIds.btnComplementClose);

    editText.setFocusable(true);
    editText.setFocusableInTouchMode(true);
    editText.requestFocus();
    // 延迟弹出软键盘
    Timer timer = new Timer();
    // The keyboard is requested 100 ms later on the Timer's background thread, after the field has
    // already asked for focus.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
      }

    }, 100);

    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Back presses and outside touches do not close it, so the two buttons or dismiss are the only
    // ways out.
    dialog.setCancelable(false);
    dialog.show();

    dialog.getWindow().setContentView(layout);
    LayoutParams params = dialog.getWindow().getAttributes();
    // Width is the screen width minus a fifth, e.g. 1080 - 216 = 864 pixels, about 80 percent; the
    // height follows the content.
    params.width = ScreenUtils.getScreenWidth(context) - (ScreenUtils.getScreenWidth(context) / 5);
    params.height = LayoutParams.WRAP_CONTENT;
    dialog.getWindow().setAttributes(params);

    close.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
          imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
        dialog.dismiss();
      }
    });

    done.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        String value = editText.getText().toString();

        // The first argument is null and the text, possibly empty, is the second; the callback
        // runs before the keyboard is hidden and the dialog dismissed.
        callback.complete(null, value);

        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
          imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
        dialog.dismiss();
      }
    });
  }

  /**
   * Does nothing before show has created a dialog.
   */
  public void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
