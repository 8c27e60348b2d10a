/*
 * Gives typed access to the score image screen: the root LinearLayout and twelve children. These
 * include the ZoomImageView photo, prevPage and nextPage buttons with a pageInfo label, retry and
 * save buttons, and several TextViews. inflate produces the view tree and forwards its root to
 * bind, and bind can also be applied to a tree inflated elsewhere. bind checks each child in a
 * fixed order. It either returns a binding with all fields set or throws with the resource name of
 * the first absent id.
 */
package com.briberen.jianpu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briberen.jianpu.R;
import com.briberen.jianpu.ZoomImageView;

public final class ActivityScoreBinding implements ViewBinding {
    public final Button back;
    public final TextView empty;
    public final Button nextPage;
    public final TextView pageInfo;
    public final ZoomImageView photo;
    public final Button prevPage;
    public final ProgressBar progress;
    public final Button retry;
    /**
     * Stays private; getRoot returns it typed as LinearLayout.
     */
    private final LinearLayout rootView;
    public final Button save;
    public final TextView singerHint;
    public final TextView sourceTag;
    public final TextView toolbarTitle;

    /**
     * Callers cannot construct this directly; going through bind guarantees that none of the
     * twelve child references is null.
     */
    private ActivityScoreBinding(LinearLayout rootView, Button back, TextView empty, Button nextPage, TextView pageInfo, ZoomImageView photo, Button prevPage, ProgressBar progress, Button retry, Button save, TextView singerHint, TextView sourceTag, TextView toolbarTitle) {
        this.rootView = rootView;
        this.back = back;
        this.empty = empty;
        this.nextPage = nextPage;
        this.pageInfo = pageInfo;
        this.photo = photo;
        this.prevPage = prevPage;
        this.progress = progress;
        this.retry = retry;
        this.save = save;
        this.singerHint = singerHint;
        this.sourceTag = sourceTag;
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityScoreBinding inflate(LayoutInflater inflater) {
        // Delegates with a null parent, so no container-derived LayoutParams are applied to the
        // root and nothing is attached.
        return inflate(inflater, null, false);
    }

    public static ActivityScoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Not attaching during inflation keeps the return value as the layout's own root, which
        // bind needs to cast to LinearLayout. The manual addView then attaches it, and it would
        // throw if parent were null.
        View root = inflater.inflate(R.layout.activity_score, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityScoreBinding bind(View rootView) {
        // Each step stores the next id before the lookup, so on a null result id identifies the
        // view to blame when the chain ends at the throw below.
        int id = R.id.back;
        Button back = (Button) ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (empty != null) {
                id = R.id.nextPage;
                Button nextPage = (Button) ViewBindings.findChildViewById(rootView, id);
                if (nextPage != null) {
                    id = R.id.pageInfo;
                    TextView pageInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (pageInfo != null) {
                        id = R.id.photo;
                        // photo has to be declared as a ZoomImageView; a view of another type with
                        // this id would fail this cast with ClassCastException.
                        ZoomImageView photo = (ZoomImageView) ViewBindings.findChildViewById(rootView, id);
                        if (photo != null) {
                            id = R.id.prevPage;
                            Button prevPage = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (prevPage != null) {
                                id = R.id.progress;
                                ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                if (progress != null) {
                                    id = R.id.retry;
                                    Button retry = (Button) ViewBindings.findChildViewById(rootView, id);
                                    if (retry != null) {
                                        id = R.id.save;
                                        Button save = (Button) ViewBindings.findChildViewById(rootView, id);
                                        if (save != null) {
                                            id = R.id.singerHint;
                                            TextView singerHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (singerHint != null) {
                                                id = R.id.sourceTag;
                                                TextView sourceTag = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (sourceTag != null) {
                                                    id = R.id.toolbarTitle;
                                                    TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (toolbarTitle != null) {
                                                        // Only reachable when all twelve lookups found their
                                                        // views.
                                                        return new ActivityScoreBinding((LinearLayout) rootView, back, empty, nextPage, pageInfo, photo, prevPage, progress, retry, save, singerHint, sourceTag, toolbarTitle);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if back, empty and nextPage are found but pageInfo is not, the exception text
        // ends with com.briberen.jianpu:id/pageInfo.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
