package com.galviren.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for HTML5 content. Only declared as a field type today, so it adds nothing to WebView.
 */
public class HTML5WebView extends WebView {

    public HTML5WebView(Context context) {
        super(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
