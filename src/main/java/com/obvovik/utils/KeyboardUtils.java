/*
 * Hides the on-screen keyboard for a text field: each method gets the input method service from
 * the field's context, removes focus from the field, and asks the service to hide the soft input
 * only when it reports itself active.
 */
package com.obvovik.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    public static void hideKeyboard(EditText editText)  {
        InputMethodManager mInputMetnodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        if (mInputMetnodManager.isActive()){
            // The field's application window token picks the window that holds the field; flag 0
            // asks for no extra hide conditions.
            mInputMetnodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(),0);
        }
    }

    public static void hideKeyboardAndClearFocus(EditText editText) {
        InputMethodManager mInputMetnodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        if (mInputMetnodManager.isActive()){
            mInputMetnodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(),0);
        }
    }


}
