// Written by hand in place of the class that view binding would generate from res/layout/activity_home.xml.
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.R;

/**
 * Holds the home layout's views as fields, each looked up once by id under the FrameLayout root
 * when the binding is built.
 */
public final class ActivityHomeBinding {
    private final FrameLayout rootView;
    public final WebView bannerWebView;
    public final ImageView bgImage;
    public final ListView listView;
    public final LinearLayout mainLayout;
    public final TextView txtVersion;

    private ActivityHomeBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null when the inflated layout lacks that id, so a missing view only
        // shows up when the field is used.
        bannerWebView = rootView.findViewById(R.id.bannerWebView);
        bgImage = rootView.findViewById(R.id.bgImage);
        listView = rootView.findViewById(R.id.listView);
        mainLayout = rootView.findViewById(R.id.mainLayout);
        txtVersion = rootView.findViewById(R.id.txtVersion);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent and not attached, so the caller must put getRoot()
        // on screen itself. The cast throws ClassCastException if the layout's root is not a
        // FrameLayout.
        View root = inflater.inflate(R.layout.activity_home, null, false);
        return new ActivityHomeBinding((FrameLayout) root);
    }
}
