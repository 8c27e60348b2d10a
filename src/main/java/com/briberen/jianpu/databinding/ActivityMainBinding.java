/*
 * Gives typed access to the main screen: the root LinearLayout and nine children. Among them are
 * an EditText, a search Button, a RecyclerView, the modeChips and hotWords rows, and the
 * openDynamic Button. inflate creates the view tree and passes its root to bind. bind looks up
 * each child in a fixed order, starting with empty, and returns an instance only when all nine
 * exist.
 */
package com.briberen.jianpu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briberen.jianpu.R;

public final class ActivityMainBinding implements ViewBinding {
    public final TextView empty;
    public final LinearLayout hotWords;
    public final EditText input;
    public final RecyclerView list;
    public final LinearLayout modeChips;
    public final Button openDynamic;
    public final ProgressBar progress;
    public final TextView resultHint;
    private final LinearLayout rootView;
    public final Button searchButton;

    /**
     * Private; bind is the sole caller and passes only views it has already null-checked.
     */
    private ActivityMainBinding(LinearLayout rootView, TextView empty, LinearLayout hotWords, EditText input, RecyclerView list, LinearLayout modeChips, Button openDynamic, ProgressBar progress, TextView resultHint, Button searchButton) {
        this.rootView = rootView;
        this.empty = empty;
        this.hotWords = hotWords;
        this.input = input;
        this.list = list;
        this.modeChips = modeChips;
        this.openDynamic = openDynamic;
        this.progress = progress;
        this.resultHint = resultHint;
        this.searchButton = searchButton;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // inflate is asked not to attach, so it returns the layout root rather than parent.
        // Attaching, when requested, happens by hand on the next lines and needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // This binding looks up no back view, so the chain starts at empty. id is reassigned
        // before every lookup so that the throw names the first missing view.
        int id = R.id.empty;
        TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (empty != null) {
            id = R.id.hotWords;
            LinearLayout hotWords = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (hotWords != null) {
                id = R.id.input;
                EditText input = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (input != null) {
                    id = R.id.list;
                    RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (list != null) {
                        id = R.id.modeChips;
                        LinearLayout modeChips = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (modeChips != null) {
                            id = R.id.openDynamic;
                            Button openDynamic = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (openDynamic != null) {
                                id = R.id.progress;
                                ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                if (progress != null) {
                                    id = R.id.resultHint;
                                    TextView resultHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (resultHint != null) {
                                        id = R.id.searchButton;
                                        Button searchButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                        if (searchButton != null) {
                                            // Reached after nine successful lookups; the
                                            // LinearLayout cast needs the layout's top-level
                                            // element to be one.
                                            return new ActivityMainBinding((LinearLayout) rootView, empty, hotWords, input, list, modeChips, openDynamic, progress, resultHint, searchButton);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For instance, with empty through modeChips found but openDynamic missing, id is
        // R.id.openDynamic and the message reads Missing required view with ID:
        // com.briberen.jianpu:id/openDynamic.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
