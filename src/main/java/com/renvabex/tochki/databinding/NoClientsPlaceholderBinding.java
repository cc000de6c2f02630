/*
 * Binds a small ConstraintLayout-rooted layout with two text views. FragmentVendorsBinding also
 * binds it as an included part by passing the include's root straight to bind. The inflate
 * overloads build it on its own.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class NoClientsPlaceholderBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView textValue;

    @NonNull
    public final TextView textView;

    private NoClientsPlaceholderBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView textValue, @NonNull TextView textView) {
        this.rootView = rootView;
        this.textValue = textValue;
        this.textView = textView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NoClientsPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NoClientsPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached so bind sees this layout's ConstraintLayout;
        // attachToParent true then adds it by hand and needs a non-null parent.
        View root = inflater.inflate(R.layout.no_clients_placeholder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NoClientsPlaceholderBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // textValue is checked before textView. If both are missing, only textValue is named, and
        // when this layout is an include, the exception reaches the caller of
        // FragmentVendorsBinding.bind.
        missingId: {
            id = R.id.textValue;
            TextView textValue = ViewBindings.findChildViewById(rootView, id);
            if (textValue == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // The cast requires the passed root, whether inflated here or found through an
            // include, to be a ConstraintLayout.
            return new NoClientsPlaceholderBinding((ConstraintLayout) rootView, textValue,
                    textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
