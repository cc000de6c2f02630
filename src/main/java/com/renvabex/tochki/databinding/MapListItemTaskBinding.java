/*
 * Binds a task row in a map list, rooted in a ConstraintLayout with nested containers, a done
 * icon, a spacer, several text labels and a divider view. inflate builds the tree and passes it to
 * bind. bind resolves thirteen child ids in a fixed order, and the fourteenth view, clContent, is
 * the root itself. It builds the binding only when all thirteen lookups succeed; otherwise it
 * throws naming the first missing id. The fields are final, so a binding stays tied to the tree it
 * was built from.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class MapListItemTaskBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clBadges;

    /**
     * Holds the same object as rootView, so clContent and getRoot() return one view, and changes
     * made through either show on both.
     */
    @NonNull
    public final ConstraintLayout clContent;

    @NonNull
    public final ConstraintLayout clItemContent;

    @NonNull
    public final ConstraintLayout clTaskName;

    /**
     * Must be an ImageView under R.id.ivDone, or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final ImageView ivDone;

    @NonNull
    public final Space spTop;

    @NonNull
    public final TextView tvComments;

    @NonNull
    public final TextView tvNoCoordinates;

    @NonNull
    public final TextView tvReadOnly;

    @NonNull
    public final TextView tvTaskName;

    @NonNull
    public final TextView tvTaskType;

    @NonNull
    public final TextView tvUnPlanned;

    @NonNull
    public final TextView tvUnPlannedTop;

    /**
     * Typed as plain View, so any widget with this id is accepted.
     */
    @NonNull
    public final View vTopLine;

    private MapListItemTaskBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout clBadges, @NonNull ConstraintLayout clContent,
            @NonNull ConstraintLayout clItemContent, @NonNull ConstraintLayout clTaskName,
            @NonNull ImageView ivDone, @NonNull Space spTop, @NonNull TextView tvComments,
            @NonNull TextView tvNoCoordinates, @NonNull TextView tvReadOnly,
            @NonNull TextView tvTaskName, @NonNull TextView tvTaskType,
            @NonNull TextView tvUnPlanned, @NonNull TextView tvUnPlannedTop,
            @NonNull View vTopLine) {
        this.rootView = rootView;
        this.clBadges = clBadges;
        this.clContent = clContent;
        this.clItemContent = clItemContent;
        this.clTaskName = clTaskName;
        this.ivDone = ivDone;
        this.spTop = spTop;
        this.tvComments = tvComments;
        this.tvNoCoordinates = tvNoCoordinates;
        this.tvReadOnly = tvReadOnly;
        this.tvTaskName = tvTaskName;
        this.tvTaskType = tvTaskType;
        this.tvUnPlanned = tvUnPlanned;
        this.tvUnPlannedTop = tvUnPlannedTop;
        this.vTopLine = vTopLine;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MapListItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MapListItemTaskBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false gives the root proper layout params but returns the row
        // itself, which bind needs. Attaching afterwards by hand needs a non-null parent.
        View root = inflater.inflate(R.layout.map_list_item_task, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MapListItemTaskBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The thirteen lookups run in field order. If ivDone is absent, clBadges, clItemContent
        // and clTaskName pass first, then id holds R.id.ivDone and the message names it. The
        // labels from tvComments onward are never looked up.
        missingId: {
            id = R.id.clBadges;
            ConstraintLayout clBadges = ViewBindings.findChildViewById(rootView, id);
            if (clBadges == null) {
                break missingId;
            }

            // clContent is taken from rootView with no id lookup, so it can never be the cause of
            // the exception below. If the root is not a ConstraintLayout, this cast throws
            // ClassCastException before clItemContent and the later ids are checked.
            ConstraintLayout clContent = (ConstraintLayout) rootView;

            id = R.id.clItemContent;
            ConstraintLayout clItemContent = ViewBindings.findChildViewById(rootView, id);
            if (clItemContent == null) {
                break missingId;
            }

            id = R.id.clTaskName;
            ConstraintLayout clTaskName = ViewBindings.findChildViewById(rootView, id);
            if (clTaskName == null) {
                break missingId;
            }

            id = R.id.ivDone;
            ImageView ivDone = ViewBindings.findChildViewById(rootView, id);
            if (ivDone == null) {
                break missingId;
            }

            id = R.id.spTop;
            Space spTop = ViewBindings.findChildViewById(rootView, id);
            if (spTop == null) {
                break missingId;
            }

            id = R.id.tvComments;
            TextView tvComments = ViewBindings.findChildViewById(rootView, id);
            if (tvComments == null) {
                break missingId;
            }

            id = R.id.tvNoCoordinates;
            TextView tvNoCoordinates = ViewBindings.findChildViewById(rootView, id);
            if (tvNoCoordinates == null) {
                break missingId;
            }

            id = R.id.tvReadOnly;
            TextView tvReadOnly = ViewBindings.findChildViewById(rootView, id);
            if (tvReadOnly == null) {
                break missingId;
            }

            id = R.id.tvTaskName;
            TextView tvTaskName = ViewBindings.findChildViewById(rootView, id);
            if (tvTaskName == null) {
                break missingId;
            }

            id = R.id.tvTaskType;
            TextView tvTaskType = ViewBindings.findChildViewById(rootView, id);
            if (tvTaskType == null) {
                break missingId;
            }

            id = R.id.tvUnPlanned;
            TextView tvUnPlanned = ViewBindings.findChildViewById(rootView, id);
            if (tvUnPlanned == null) {
                break missingId;
            }

            id = R.id.tvUnPlannedTop;
            TextView tvUnPlannedTop = ViewBindings.findChildViewById(rootView, id);
            if (tvUnPlannedTop == null) {
                break missingId;
            }

            id = R.id.vTopLine;
            View vTopLine = ViewBindings.findChildViewById(rootView, id);
            if (vTopLine == null) {
                break missingId;
            }

            // rootView is passed twice, once as the root and once through clContent, so both
            // fields hold the same view. The seven TextView arguments share a type, so their order
            // must match the constructor's parameters or labels would be wired to the wrong fields
            // without any error.
            return new MapListItemTaskBinding((ConstraintLayout) rootView, clBadges, clContent,
                    clItemContent, clTaskName, ivDone, spTop, tvComments, tvNoCoordinates,
                    tvReadOnly, tvTaskName, tvTaskType, tvUnPlanned, tvUnPlannedTop, vTopLine);
        }
        // getResourceName turns the int id back into its name, such as
        // "com.renvabex.tochki:id/tvReadOnly". It throws Resources.NotFoundException if these
        // resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
