/*
 * Gives typed access to the dynamic score screen: the root LinearLayout and fifteen children.
 * These include the JianpuView scoreView, two ImageButtons, paired up/down Buttons for font, pitch
 * and speed, and several TextViews. inflate turns the layout into views and forwards the root to
 * bind, and bind may also be used directly on an existing tree. bind resolves every child in a
 * fixed order and returns only when all are present. Otherwise it throws with the resource name of
 * the first missing id.
 */
package com.briberen.jianpu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briberen.jianpu.JianpuView;
import com.briberen.jianpu.R;

public final class ActivityDynamicScoreBinding implements ViewBinding {
    public final Button back;
    public final TextView empty;
    public final Button fontDown;
    public final Button fontUp;
    public final ImageButton landscapeToggle;
    public final Button pitchDown;
    public final Button pitchUp;
    public final ImageButton playButton;
    public final ProgressBar progress;
    /**
     * Kept private and exposed only through getRoot, whose covariant LinearLayout return spares
     * callers a cast.
     */
    private final LinearLayout rootView;
    public final JianpuView scoreView;
    public final TextView songMeta;
    public final Button speedDown;
    public final Button speedUp;
    public final TextView statusLine;
    public final TextView toolbarTitle;

    /**
     * Only bind calls this, so every field of a constructed binding refers to a view that was
     * actually found.
     */
    private ActivityDynamicScoreBinding(LinearLayout rootView, Button back, TextView empty, Button fontDown, Button fontUp, ImageButton landscapeToggle, Button pitchDown, Button pitchUp, ImageButton playButton, ProgressBar progress, JianpuView scoreView, TextView songMeta, Button speedDown, Button speedUp, TextView statusLine, TextView toolbarTitle) {
        this.rootView = rootView;
        this.back = back;
        this.empty = empty;
        this.fontDown = fontDown;
        this.fontUp = fontUp;
        this.landscapeToggle = landscapeToggle;
        this.pitchDown = pitchDown;
        this.pitchUp = pitchUp;
        this.playButton = playButton;
        this.progress = progress;
        this.scoreView = scoreView;
        this.songMeta = songMeta;
        this.speedDown = speedDown;
        this.speedUp = speedUp;
        this.statusLine = statusLine;
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityDynamicScoreBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflater has no container from which to build LayoutParams for
        // the root's layout_ attributes. Use the three-argument form when the result goes inside a
        // known ViewGroup.
        return inflate(inflater, null, false);
    }

    public static ActivityDynamicScoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that inflate returns the layout root itself. When
        // attaching is requested, the root is added to parent afterwards, and parent must then be
        // non-null.
        View root = inflater.inflate(R.layout.activity_dynamic_score, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDynamicScoreBinding bind(View rootView) {
        // id tracks the lookup in progress: each step overwrites it before searching, so the throw
        // at the end reports exactly the view that stopped the chain.
        int id = R.id.back;
        Button back = (Button) ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (empty != null) {
                id = R.id.fontDown;
                Button fontDown = (Button) ViewBindings.findChildViewById(rootView, id);
                if (fontDown != null) {
                    id = R.id.fontUp;
                    Button fontUp = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (fontUp != null) {
                        id = R.id.landscapeToggle;
                        // landscapeToggle and playButton are looked up as ImageButton, not Button,
                        // and the cast needs the layout to declare them with that type.
                        ImageButton landscapeToggle = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                        if (landscapeToggle != null) {
                            id = R.id.pitchDown;
                            Button pitchDown = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (pitchDown != null) {
                                id = R.id.pitchUp;
                                Button pitchUp = (Button) ViewBindings.findChildViewById(rootView, id);
                                if (pitchUp != null) {
                                    id = R.id.playButton;
                                    ImageButton playButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                    if (playButton != null) {
                                        id = R.id.progress;
                                        ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                        if (progress != null) {
                                            id = R.id.scoreView;
                                            // scoreView must be a JianpuView in the layout; any
                                            // other view with this id makes this cast throw
                                            // ClassCastException instead of reaching the null
                                            // check.
                                            JianpuView scoreView = (JianpuView) ViewBindings.findChildViewById(rootView, id);
                                            if (scoreView != null) {
                                                id = R.id.songMeta;
                                                TextView songMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (songMeta != null) {
                                                    id = R.id.speedDown;
                                                    Button speedDown = (Button) ViewBindings.findChildViewById(rootView, id);
                                                    if (speedDown != null) {
                                                        id = R.id.speedUp;
                                                        Button speedUp = (Button) ViewBindings.findChildViewById(rootView, id);
                                                        if (speedUp != null) {
                                                            id = R.id.statusLine;
                                                            TextView statusLine = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (statusLine != null) {
                                                                id = R.id.toolbarTitle;
                                                                TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (toolbarTitle != null) {
                                                                    // Fifteen non-null lookups lead here; the root is
                                                                    // cast to LinearLayout, matching the field and the
                                                                    // getRoot type.
                                                                    return new ActivityDynamicScoreBinding((LinearLayout) rootView, back, empty, fontDown, fontUp, landscapeToggle, pitchDown, pitchUp, playButton, progress, scoreView, songMeta, speedDown, speedUp, statusLine, toolbarTitle);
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
                }
            }
        }
        // Example: if every view through speedUp resolves but statusLine is absent, id is
        // R.id.statusLine. The message then ends with com.briberen.jianpu:id/statusLine, the
        // package:type/entry form that getResourceName returns.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
