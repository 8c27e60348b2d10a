/*
 * Gives typed access to the dynamic-list screen: the root LinearLayout and ten named children,
 * among them an EditText, a RecyclerView, a LinearLayout row, a ProgressBar and two Buttons. Both
 * inflate overloads inflate the layout and pass its root to bind, and bind can also be called on a
 * tree that is already inflated. bind resolves each child in a fixed order. It either builds an
 * instance whose every field is non-null or throws, naming the first id it could not find.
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

public final class ActivityDynamicListBinding implements ViewBinding {
    public final Button back;
    public final TextView empty;
    public final TextView headerTitle;
    public final LinearLayout hotWords;
    public final EditText input;
    public final TextView libraryStatus;
    public final RecyclerView list;
    public final ProgressBar progress;
    public final TextView resultHint;
    private final LinearLayout rootView;
    public final Button searchButton;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument
     * passed here.
     */
    private ActivityDynamicListBinding(LinearLayout rootView, Button back, TextView empty, TextView headerTitle, LinearLayout hotWords, EditText input, TextView libraryStatus, RecyclerView list, ProgressBar progress, TextView resultHint, Button searchButton) {
        this.rootView = rootView;
        this.back = back;
        this.empty = empty;
        this.headerTitle = headerTitle;
        this.hotWords = hotWords;
        this.input = input;
        this.libraryStatus = libraryStatus;
        this.list = list;
        this.progress = progress;
        this.resultHint = resultHint;
        this.searchButton = searchButton;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityDynamicListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDynamicListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets parent supply LayoutParams while inflate
        // still returns this layout's own root. With true it would return parent, and bind would
        // then cast and store the wrong view. parent must be non-null whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_dynamic_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDynamicListBinding bind(View rootView) {
        // id is overwritten before every lookup, so when one returns null and control drops out of
        // the nested ifs, it still holds the failing id. For example, with back and empty present
        // but headerTitle absent, id ends as R.id.headerTitle.
        int id = R.id.back;
        // A view declared with this id but of another type fails the cast with ClassCastException
        // before the null check runs.
        Button back = (Button) ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (empty != null) {
                id = R.id.headerTitle;
                TextView headerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (headerTitle != null) {
                    id = R.id.hotWords;
                    LinearLayout hotWords = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (hotWords != null) {
                        id = R.id.input;
                        EditText input = (EditText) ViewBindings.findChildViewById(rootView, id);
                        if (input != null) {
                            id = R.id.libraryStatus;
                            TextView libraryStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (libraryStatus != null) {
                                id = R.id.list;
                                RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                                if (list != null) {
                                    id = R.id.progress;
                                    ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                    if (progress != null) {
                                        id = R.id.resultHint;
                                        TextView resultHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (resultHint != null) {
                                            id = R.id.searchButton;
                                            Button searchButton = (Button) ViewBindings.findChildViewById(rootView, id);
                                            if (searchButton != null) {
                                                // Reached only after all ten lookups succeed; the
                                                // cast requires the layout's top-level view to be a
                                                // LinearLayout.
                                                return new ActivityDynamicListBinding((LinearLayout) rootView, back, empty, headerTitle, hotWords, input, libraryStatus, list, progress, resultHint, searchButton);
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
        // getResourceName yields the package:type/entry form, so the case above reports
        // com.briberen.jianpu:id/headerTitle.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
