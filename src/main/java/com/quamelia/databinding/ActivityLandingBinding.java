// Written by hand in place of the class that view binding would generate from res/layout/activity_landing.xml.
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.R;

/**
 * Gives the landing screen its banner image, list and title view, found once by id when the
 * binding is built.
 */
public final class ActivityLandingBinding {
    private final LinearLayout rootView;
    public final ImageView imageViewBanner;
    public final ListView listView;
    public final LinearLayout mainLayout;
    public final TextView tvTitle;

    private ActivityLandingBinding(LinearLayout rootView) {
        this.rootView = rootView;
        imageViewBanner = rootView.findViewById(R.id.imageViewBanner);
        listView = rootView.findViewById(R.id.listView);
        // mainLayout is the root itself rather than a child found by id, so mainLayout and
        // getRoot() name the same LinearLayout.
        mainLayout = rootView;
        tvTitle = rootView.findViewById(R.id.tvTitle);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLandingBinding inflate(LayoutInflater inflater) {
        // Inflated detached from any parent, so the caller attaches getRoot(). The cast throws if
        // the layout's root is not a LinearLayout.
        View root = inflater.inflate(R.layout.activity_landing, null, false);
        return new ActivityLandingBinding((LinearLayout) root);
    }
}
