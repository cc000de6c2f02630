/*
 * Binds a selectable list row rooted in a ConstraintLayout with a name, a comment, a
 * selected-state icon, a container of values and a top divider view. inflate builds the row and
 * passes it to bind. bind resolves the five child ids in order and returns a binding that exposes
 * them as final fields, or throws naming the first missing id.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ListItemForSelectBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivSelected;

    /**
     * Bound as a container, so code can add, remove or read views inside it without extra lookups.
     */
    @NonNull
    public final LinearLayout llItemValues;

    @NonNull
    public final TextView tvComment;

    @NonNull
    public final TextView tvName;

    /**
     * Typed as plain View, so any widget with this id passes the lookup; the other four must match
     * their declared types or the assignment throws ClassCastException.
     */
    @NonNull
    public final View vTopLine;

    private ListItemForSelectBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView ivSelected, @NonNull LinearLayout llItemValues,
            @NonNull TextView tvComment, @NonNull TextView tvName, @NonNull View vTopLine) {
        this.rootView = rootView;
        this.ivSelected = ivSelected;
        this.llItemValues = llItemValues;
        this.tvComment = tvComment;
        this.tvName = tvName;
        this.vTopLine = vTopLine;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemForSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemForSelectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated with parent only for layout params and is left unattached, so bind
        // always receives the row's ConstraintLayout. For list rows, the adapter normally attaches
        // it, so attachToParent stays false.
        View root = inflater.inflate(R.layout.list_item_for_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemForSelectBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The id is set before each lookup and kept when control breaks out. If only vTopLine is
        // missing, the first four lookups succeed, id is R.id.vTopLine, and that name goes into
        // the message.
        missingId: {
            id = R.id.ivSelected;
            ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
            if (ivSelected == null) {
                break missingId;
            }

            id = R.id.llItemValues;
            LinearLayout llItemValues = ViewBindings.findChildViewById(rootView, id);
            if (llItemValues == null) {
                break missingId;
            }

            id = R.id.tvComment;
            TextView tvComment = ViewBindings.findChildViewById(rootView, id);
            if (tvComment == null) {
                break missingId;
            }

            id = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.vTopLine;
            View vTopLine = ViewBindings.findChildViewById(rootView, id);
            if (vTopLine == null) {
                break missingId;
            }

            // Arguments follow the constructor's parameter order; tvComment and tvName share a
            // type, so swapping them would compile and silently exchange the two texts.
            return new ListItemForSelectBinding((ConstraintLayout) rootView, ivSelected,
                    llItemValues, tvComment, tvName, vTopLine);
        }
        // For example, a missing tvName gives "Missing required view with ID:
        // com.renvabex.tochki:id/tvName".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
