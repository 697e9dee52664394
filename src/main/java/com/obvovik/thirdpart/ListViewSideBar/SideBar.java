/*
 * A vertical index strip that draws each entry of LETTERS in an equal-height row and turns a
 * touch's vertical position into one of those entries. While a finger is down, dispatchTouchEvent
 * updates selectedIndex and touching, calls the registered listener, and shows the chosen letter
 * in an optional TextView; onDraw then reads that shared state to shade the strip and highlight
 * the row. Lifting the finger clears the selection and hides the TextView. Both setters are
 * optional, since every use of the listener and the TextView is null-checked.
 */
package com.obvovik.thirdpart.ListViewSideBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SideBar extends View {
    private LetterChangedListener listener;
    private TextView textDialog;
    private boolean touching;
    /**
     * Drawing and hit-testing both divide by LETTERS.length, so changing this array changes the
     * row layout and the touch mapping together.
     */
    public static String[] LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Multiplies the base text size of 16 before rounding; for example, 1.5 gives 24.
     */
    public static float textScale = 1.0f;
    /**
     * -1 means no row is selected, which is also the value the constructors set.
     */
    int selectedIndex;
    Paint paint = new Paint();

    public interface LetterChangedListener {
        void onTouchingLetterChanged(String str);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touching = false;
        this.selectedIndex = -1;
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.touching = false;
        this.selectedIndex = -1;
    }

    public SideBar(Context context) {
        super(context);
        this.touching = false;
        this.selectedIndex = -1;
    }

    /**
     * The argument must be non-null, because setGravity is called on it straight away.
     */
    public void setmTextDialog(TextView mTextDialog) {
        this.textDialog = mTextDialog;
        this.textDialog.setGravity(Gravity.CENTER);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.touching) {
            canvas.drawColor(Color.parseColor("#40000000"));
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division, so any leftover pixels stay blank below the last row; for example, 540
        // / 27 gives 20.
        int singleHeight = height / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            this.paint.setAntiAlias(true);
            this.paint.setTextSize((float) Math.round(16f * textScale));
            if (i == this.selectedIndex) {
                this.paint.setColor(Color.parseColor("#3399ff"));
                this.paint.setFakeBoldText(true);
            }
            // The text is centred horizontally, and its baseline sits at the bottom of slot i, at
            // (i + 1) * singleHeight.
            canvas.drawText(LETTERS[i], ((float) (width / 2)) - (this.paint.measureText(LETTERS[i]) / 2.0f), (float) ((singleHeight * i) + singleHeight), this.paint);
            // The reset stops the highlight colour and bold from carrying over to the next letter;
            // it also clears antialiasing and text size, which is why both are set again on every
            // pass.
            this.paint.reset();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldSelected = this.selectedIndex;
        LetterChangedListener listener = this.listener;
        // Map the touch position to a letter index
        int index = (int) (y / ((float) getHeight()) * ((float) LETTERS.length));
        // With a height of 540, y = 100 maps to 100 / 540 * 27 = 5.0, which is index 5, "F".
        switch (action) {
            // Only the up action clears the selection; every other action, including cancel, falls
            // through to default.
            case MotionEvent.ACTION_UP:
                this.touching = false;
                this.selectedIndex = -1;
                invalidate();
                if (this.textDialog != null) {
                    this.textDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                this.touching = true;
                // The listener fires only when the row changes, so moving within one row does not
                // repeat the call; touches above or below the strip give an out-of-range index and
                // keep the old selection.
                if (oldSelected != index && index >= 0 && index < LETTERS.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (this.textDialog != null) {
                        this.textDialog.setText(LETTERS[index]);
                        this.textDialog.setVisibility(View.VISIBLE);
                    }
                    this.selectedIndex = index;
                    invalidate();
                }
                break;
        }
        // Returning true consumes every event, so the view keeps getting the rest of the gesture.
        return true;
    }

    public void setOnTouchingLetterChangedListener(LetterChangedListener listener) {
        this.listener = listener;
    }
}
