/*
 * Binds a dialog layout rooted in a ConstraintLayout with a code input field, a clear icon and a
 * description text. The inflate overloads build the tree and pass it to bind. bind looks up the
 * three views by id and either returns a binding holding them or throws naming the first one not
 * found.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class InvitationEnterCodeDialogLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final EditText etCode;

    @NonNull
    public final ImageView ivClear;

    @NonNull
    public final TextView tvDescription;

    private InvitationEnterCodeDialogLayoutBinding(@NonNull ConstraintLayout rootView,
            @NonNull EditText etCode, @NonNull ImageView ivClear,
            @NonNull TextView tvDescription) {
        this.rootView = rootView;
        this.etCode = etCode;
        this.ivClear = ivClear;
        this.tvDescription = tvDescription;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InvitationEnterCodeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InvitationEnterCodeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root comes back unattached so bind gets the dialog's own ConstraintLayout;
        // attachToParent true then adds it by hand and needs a non-null parent.
        View root = inflater.inflate(R.layout.invitation_enter_code_dialog_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InvitationEnterCodeDialogLayoutBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Checks run as etCode, ivClear, tvDescription. If both ivClear and tvDescription are
        // missing, id is left at R.id.ivClear and only that view is named.
        missingId: {
            id = R.id.etCode;
            EditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            id = R.id.ivClear;
            ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
            if (ivClear == null) {
                break missingId;
            }

            id = R.id.tvDescription;
            TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDescription == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root is not a ConstraintLayout, even
            // after all three lookups have passed.
            return new InvitationEnterCodeDialogLayoutBinding((ConstraintLayout) rootView, etCode,
                    ivClear, tvDescription);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
