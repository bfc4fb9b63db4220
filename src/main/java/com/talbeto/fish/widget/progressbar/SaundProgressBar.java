/*
 * ProgressBar that always uses the platform horizontal style.
 */
package com.talbeto.fish.widget.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平下载进度条
 */
public class SaundProgressBar extends ProgressBar {

    public SaundProgressBar(Context context, AttributeSet attrs) {
        // Passing progressBarStyleHorizontal as the default style attribute keeps the bar
        // horizontal even when the layout sets no style.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
