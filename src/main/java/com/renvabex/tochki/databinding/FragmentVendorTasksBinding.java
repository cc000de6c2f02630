/*
 * Wraps a layout whose root is a ConstraintLayout holding one RecyclerView, and gives callers
 * typed access to both. Either inflate overload builds the view tree and passes it to bind, which
 * finds the list by id or throws if it is absent. bind can also be called directly on a tree that
 * already exists.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class FragmentVendorTasksBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView rvTasks;

    private FragmentVendorTasksBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView rvTasks) {
        this.rootView = rootView;
        this.rvTasks = rvTasks;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVendorTasksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVendorTasksBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build the root's layout params
        // from the parent while still returning the inflated root itself, which bind needs.
        // Attaching is then done by hand, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_vendor_tasks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVendorTasksBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        missingId: {
            id = R.id.rvTasks;
            RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
            if (rvTasks == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the tree's root is not a ConstraintLayout,
            // even when rvTasks was found.
            return new FragmentVendorTasksBinding((ConstraintLayout) rootView, rvTasks);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
