package com.obvovik.tt.Base;

import android.app.Activity;

/**
 * The screens of the app.
 */
public class BaseActivity extends Activity {
}
