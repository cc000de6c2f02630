/*
 * Gives typed access to the views of a LinearLayout-rooted item: a title row, a content block with
 * text and an expand image, two buttons in a row, and two Space views. inflate builds the tree
 * from R.layout.help_item and passes it to bind. bind checks ten ids in turn and builds the object
 * only when all are present; otherwise it throws naming the first absent id. Callers reach the
 * root through getRoot and the children through public final fields that never change after
 * construction.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class HelpItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The view under R.id.btBattery must be an AppCompatButton, because the lookup result is
     * assigned straight to this type.
     */
    @NonNull
    public final AppCompatButton btBattery;

    @NonNull
    public final AppCompatButton btGoto;

    @NonNull
    public final ConstraintLayout groupContent;

    @NonNull
    public final ConstraintLayout groupTitle;

    @NonNull
    public final ImageView imageExpand;

    /**
     * Row holding the two buttons, kept as its own field so the row can be handled as one view
     * apart from btBattery and btGoto.
     */
    @NonNull
    public final LinearLayout llButtons;

    /**
     * Space views carry no content; they are bound so their size or visibility can be changed from
     * code.
     */
    @NonNull
    public final Space spItemTop;

    @NonNull
    public final Space spItemUnderText;

    @NonNull
    public final TextView tvItem;

    @NonNull
    public final TextView tvTitle;

    private HelpItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton btBattery,
            @NonNull AppCompatButton btGoto, @NonNull ConstraintLayout groupContent,
            @NonNull ConstraintLayout groupTitle, @NonNull ImageView imageExpand,
            @NonNull LinearLayout llButtons, @NonNull Space spItemTop,
            @NonNull Space spItemUnderText, @NonNull TextView tvItem, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btBattery = btBattery;
        this.btGoto = btGoto;
        this.groupContent = groupContent;
        this.groupTitle = groupTitle;
        this.imageExpand = imageExpand;
        this.llButtons = llButtons;
        this.spItemTop = spItemTop;
        this.spItemUnderText = spItemUnderText;
        this.tvItem = tvItem;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HelpItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HelpItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached so that bind receives the item's own LinearLayout.
        // Attaching happens afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.help_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HelpItemBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Lookups run in field order. For example, if spItemTop is absent, the six lookups from
        // btBattery to llButtons succeed and id holds R.id.spItemTop at the break. The message
        // names spItemTop, and spItemUnderText, tvItem and tvTitle are never looked up.
        missingId: {
            id = R.id.btBattery;
            // The generic lookup is cast to the assigned type, so a view with this id that is not
            // an AppCompatButton throws ClassCastException here rather than reaching the null
            // check.
            AppCompatButton btBattery = ViewBindings.findChildViewById(rootView, id);
            if (btBattery == null) {
                break missingId;
            }

            id = R.id.btGoto;
            AppCompatButton btGoto = ViewBindings.findChildViewById(rootView, id);
            if (btGoto == null) {
                break missingId;
            }

            id = R.id.groupContent;
            ConstraintLayout groupContent = ViewBindings.findChildViewById(rootView, id);
            if (groupContent == null) {
                break missingId;
            }

            id = R.id.groupTitle;
            ConstraintLayout groupTitle = ViewBindings.findChildViewById(rootView, id);
            if (groupTitle == null) {
                break missingId;
            }

            id = R.id.imageExpand;
            ImageView imageExpand = ViewBindings.findChildViewById(rootView, id);
            if (imageExpand == null) {
                break missingId;
            }

            id = R.id.llButtons;
            LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);
            if (llButtons == null) {
                break missingId;
            }

            id = R.id.spItemTop;
            Space spItemTop = ViewBindings.findChildViewById(rootView, id);
            if (spItemTop == null) {
                break missingId;
            }

            id = R.id.spItemUnderText;
            Space spItemUnderText = ViewBindings.findChildViewById(rootView, id);
            if (spItemUnderText == null) {
                break missingId;
            }

            id = R.id.tvItem;
            TextView tvItem = ViewBindings.findChildViewById(rootView, id);
            if (tvItem == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Arguments must follow the constructor's parameter order. Swapping two of the same
            // type, such as tvItem and tvTitle or the two Space views, would compile but wire each
            // field to the wrong view.
            return new HelpItemBinding((LinearLayout) rootView, btBattery, btGoto, groupContent,
                    groupTitle, imageExpand, llButtons, spItemTop, spItemUnderText, tvItem, tvTitle
            );
        }
        // getResourceName throws Resources.NotFoundException if these resources do not know id,
        // which would then replace the NullPointerException below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
