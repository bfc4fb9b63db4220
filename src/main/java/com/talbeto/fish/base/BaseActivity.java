/*
 * Empty subclass of Activity that adds no fields or methods of its own.
 */
package com.talbeto.fish.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
