/*
 * Binds the push messages screen, a toolbar and a RecyclerView under a RelativeLayout root. bind
 * must find both children before a binding is built, and both inflate overloads route through it.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityPushMessagesBinding implements ViewBinding {

    public final Toolbar abPushMessages;
    private final RelativeLayout rootView;

    public final RecyclerView rvPushMessages;

    private ActivityPushMessagesBinding(@NonNull RelativeLayout relativeLayout, @NonNull Toolbar toolbar, @NonNull RecyclerView recyclerView) {
        this.rootView = relativeLayout;
        this.abPushMessages = toolbar;
        this.rvPushMessages = recyclerView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityPushMessagesBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityPushMessagesBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_push_messages, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    public static ActivityPushMessagesBinding bind(@NonNull View view) {
        // i is updated after a failed lookup rather than before. A missing toolbar leaves
        // R.id.abPushMessages, while a found toolbar with a missing RecyclerView sets
        // R.id.rvPushMessages after the inner check, so the message always names the first absent
        // child.
        int i = R.id.abPushMessages;
        Toolbar abPushMessages = (Toolbar) ViewBindings.findChildViewById(view, R.id.abPushMessages);
        if (abPushMessages != null) {
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.rvPushMessages);
            if (recyclerView != null) {
                // Casts the root to RelativeLayout; a different root type throws
                // ClassCastException.
                return new ActivityPushMessagesBinding((RelativeLayout) view, abPushMessages, recyclerView);
            }
            i = R.id.rvPushMessages;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
