/*
 * Password entry control that keeps one EditText for the real input and mirrors each typed
 * character into a row of cells separated by 1 px dividers. init inflates the layout, caps input
 * at passwordLength characters, builds the cells and attaches a text watcher and an editor action
 * listener. It also asks for the soft keyboard shortly after creation and on each tap. Each text
 * change redraws the cells and notifies the registered listener with the full or partial password,
 * so setPasswordCompletedListener must be called before typing starts.
 */
package com.obvovik.jsapi.PayPasswordControl;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 支付密码框，用一排文本框逐位显示已输入的密码
 *
 */
public class PayPasswordView extends LinearLayout implements PasswordControl {

    //试图组件
    private EditText editText = null;
    /**
     * One cell per password position, filled by afterTextChanged; the array length is fixed at
     * passwordLength when init runs.
     */
    private TextView[] dots = null;


    /**
     * 密码长度
     */
    public int passwordLength = 6;

    /**
     * 密码是否输入完毕事件监听类
     * 支付密码是否输入完毕的监听事件
     *
     */
    public interface PasswordCompletedListener {
        void onPasswordIncomplete(String password);
        void onPasswordCompleted(String password);
    }

    /**
     * Null until set; both listeners below call it without a null check.
     */
    private PasswordCompletedListener completedListener = null;

    /**
     * Unlike the attribute constructors, this one calls init directly without setting the
     * orientation or the dividers.
     */
    public PayPasswordView(Context context) {
        super(context);
        init(context);
    }

    public PayPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs, 0);
    }

    public PayPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        setShowDividers(SHOW_DIVIDER_NONE);
        setOrientation(HORIZONTAL);
        this.setAttrs(attrs);

        init(context);
    }

    private void setAttrs(AttributeSet attrs) {

    }

    private void init(Context context) {
        // The inflated layout is attached to this view, so the cells added below sit beside it as
        // siblings.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.custom_paypasswordview, this);
        editText = (EditText) findViewById(ResourceIds.ViewIds.input);
        editText.setMaxEms(passwordLength);
        // LengthFilter stops the text from growing past passwordLength; with the default 6, a
        // seventh digit is dropped.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwordLength) });
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        dots = new TextView[passwordLength];
        // Each pass adds a divider and then a cell; zero width with weight 1 makes the cells share
        // the width equally.
        for(int i = 0; i < passwordLength; i++) {
            View divider = new View(context);
            LayoutParams lineLayoutParams = new LayoutParams(1, LayoutParams.MATCH_PARENT);
            divider.setBackgroundColor(Color.parseColor("#efefef"));
            addView(divider, lineLayoutParams);

            TextView textView = new TextView(context);
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            addView(textView, layoutParams);
            textView.setTextSize(20);
            textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            textView.setGravity(Gravity.CENTER);
            dots[i] = textView;
        }

        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);

        // The keyboard request runs once, 100 ms later, on the Timer's own thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask(){
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        };
        timer.schedule(task, 100);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager =
                        (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        });

    }

    //向输入框请求焦点
    public void requestInputFocus() {
        editText.requestFocus();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String strPassword = s.toString();
            // Cells are rewritten only when the text fits; for example "123" fills cells 0 to 2
            // and clears cells 3 to 5.
            if(strPassword.length() <= passwordLength) {
                for (int i = 0; i < passwordLength; i++) {
                    if (i < strPassword.length()) {
                        String digit = Character.toString(strPassword.charAt(i));
                        dots[i].setText(digit);
                    } else {
                        dots[i].setText("");
                    }
                }
            }
            // Every change reaches the listener, deletions included: completed at exactly
            // passwordLength characters, incomplete otherwise.
            if(strPassword.length() == passwordLength) {
                completedListener.onPasswordCompleted(strPassword);
            } else {
                completedListener.onPasswordIncomplete(strPassword);
            }
        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // DONE with a full password reports completion and returns false; any other action
            // returns true, marking the action as handled.
            if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() == passwordLength) {
                completedListener.onPasswordCompleted(v.getText().toString());
                return false;
            }
            return true;
        }
    };

    @Override
    public String getPassword() {
        return (editText.getText().toString());
    }

    @Override
    public void setPasswordCompletedListener(PayPasswordView.PasswordCompletedListener listener) {
        completedListener = listener;
    }

    @Override
    public void reset() {
        // Hides the keyboard only while the input method is active, then removes every child,
        // cells and input included, and hides the view.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),0);
        }
        removeAllViews();
        this.setVisibility(GONE);
    }

}
