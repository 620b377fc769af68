// Written by hand in place of the class that view binding would generate from res/layout/activity_webview.xml.
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quamelia.R;

/**
 * Gives the web page screen its WebView and progress bar, found by id under a FrameLayout root.
 */
public final class ActivityWebviewBinding {
    private final FrameLayout rootView;
    public final ProgressBar pBar;
    public final WebView webview;

    private ActivityWebviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        pBar = rootView.findViewById(R.id.pBar);
        webview = rootView.findViewById(R.id.webview);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches getRoot(). A root of another type
        // makes the cast throw.
        View root = inflater.inflate(R.layout.activity_webview, null, false);
        return new ActivityWebviewBinding((FrameLayout) root);
    }
}
