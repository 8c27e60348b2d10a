package com.briberen.jianpu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briberen.jianpu.R;

/**
 * Typed views of one song row in the library list. bind builds it only when all four text views
 * are present.
 */
public final class ItemDynamicSongBinding implements ViewBinding {
    public final TextView badge;
    public final TextView meta;
    private final LinearLayout rootView;
    public final TextView singer;
    public final TextView title;

    private ItemDynamicSongBinding(LinearLayout rootView, TextView badge, TextView meta, TextView singer, TextView title) {
        this.rootView = rootView;
        this.badge = badge;
        this.meta = meta;
        this.singer = singer;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemDynamicSongBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDynamicSongBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_dynamic_song, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDynamicSongBinding bind(View rootView) {
        int id = R.id.badge;
        TextView badge = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (badge != null) {
            id = R.id.meta;
            TextView meta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (meta != null) {
                id = R.id.singer;
                TextView singer = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (singer != null) {
                    id = R.id.title;
                    TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (title != null) {
                        return new ItemDynamicSongBinding((LinearLayout) rootView, badge, meta, singer, title);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
