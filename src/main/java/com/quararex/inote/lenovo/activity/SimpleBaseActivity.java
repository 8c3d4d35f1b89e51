package com.quararex.inote.lenovo.activity;

import android.app.Activity;

/**
 * Base of the app's software screens.
 */
public class SimpleBaseActivity extends Activity {
}
