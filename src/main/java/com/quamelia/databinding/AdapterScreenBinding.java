// Written by hand in place of the class that view binding would generate from res/layout/adapter_screen.xml.
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamelia.R;

/**
 * Binding for one list row, holding its icon, count and title views under a LinearLayout root.
 */
public final class AdapterScreenBinding {
    private final LinearLayout rootView;
    public final ImageView ivItem;
    public final TextView tvCount;
    public final TextView tvTitle;

    private AdapterScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        ivItem = rootView.findViewById(R.id.ivItem);
        tvCount = rootView.findViewById(R.id.tvCount);
        tvTitle = rootView.findViewById(R.id.tvTitle);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AdapterScreenBinding inflate(LayoutInflater inflater) {
        // inflate makes a new row view. bind wraps a row view that already exists without
        // inflating again. Both paths share the same cast and id lookups.
        return bind(inflater.inflate(R.layout.adapter_screen, null, false));
    }

    public static AdapterScreenBinding bind(View rootView) {
        return new AdapterScreenBinding((LinearLayout) rootView);
    }
}
