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

public final class TodoListItemGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind casts the root view into this field, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout clContent;

  @NonNull
  public final ConstraintLayout clItemContent;

  @NonNull
  public final ConstraintLayout clVendorName;

  @NonNull
  public final ImageView ivDone;

  @NonNull
  public final Space spFooter;

  @NonNull
  public final Space spUnderTopLine;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvTaskType;

  @NonNull
  public final TextView tvUnPlanned;

  @NonNull
  public final TextView tvUnPlannedTop;

  @NonNull
  public final TextView tvVendorAddress;

  @NonNull
  public final TextView tvVendorName;

  @NonNull
  public final View vTopLine;

  /**
   * Reached only from bind after every lookup has succeeded, so no argument here is null.
   */
  private TodoListItemGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clContent, @NonNull ConstraintLayout clItemContent,
      @NonNull ConstraintLayout clVendorName, @NonNull ImageView ivDone, @NonNull Space spFooter,
      @NonNull Space spUnderTopLine, @NonNull TextView tvDistance, @NonNull TextView tvTaskType,
      @NonNull TextView tvUnPlanned, @NonNull TextView tvUnPlannedTop,
      @NonNull TextView tvVendorAddress, @NonNull TextView tvVendorName, @NonNull View vTopLine) {
    this.rootView = rootView;
    this.clContent = clContent;
    this.clItemContent = clItemContent;
    this.clVendorName = clVendorName;
    this.ivDone = ivDone;
    this.spFooter = spFooter;
    this.spUnderTopLine = spUnderTopLine;
    this.tvDistance = tvDistance;
    this.tvTaskType = tvTaskType;
    this.tvUnPlanned = tvUnPlanned;
    this.tvUnPlannedTop = tvUnPlannedTop;
    this.tvVendorAddress = tvVendorAddress;
    this.tvVendorName = tvVendorName;
    this.vTopLine = vTopLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach; the layout root is then inflated without parent
   * layout params.
   */
  @NonNull
  public static TodoListItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoListItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the returned view is the item root rather than the
    // parent; parent only supplies layout params.
    View root = inflater.inflate(R.layout.todo_list_item_group, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ConstraintLayout cast is the first step, so a root of another type fails with
   * ClassCastException before any id is checked.
   */
  @NonNull
  public static TodoListItemGroupBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept in `id`.
    int id;
    missingId: {
      ConstraintLayout clContent = (ConstraintLayout) rootView;

      // The twelve lookups run in field order, and the first null stops the block, so when several
      // views are absent only the earliest one is named.
      id = R.id.clItemContent;
      ConstraintLayout clItemContent = ViewBindings.findChildViewById(rootView, id);
      if (clItemContent == null) {
        break missingId;
      }

      id = R.id.clVendorName;
      ConstraintLayout clVendorName = ViewBindings.findChildViewById(rootView, id);
      if (clVendorName == null) {
        break missingId;
      }

      id = R.id.ivDone;
      ImageView ivDone = ViewBindings.findChildViewById(rootView, id);
      if (ivDone == null) {
        break missingId;
      }

      id = R.id.spFooter;
      Space spFooter = ViewBindings.findChildViewById(rootView, id);
      if (spFooter == null) {
        break missingId;
      }

      id = R.id.spUnderTopLine;
      Space spUnderTopLine = ViewBindings.findChildViewById(rootView, id);
      if (spUnderTopLine == null) {
        break missingId;
      }

      // The id is tv_distance while the field is tvDistance; this line ties the two together.
      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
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

      id = R.id.tvVendorAddress;
      TextView tvVendorAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvVendorAddress == null) {
        break missingId;
      }

      id = R.id.tvVendorName;
      TextView tvVendorName = ViewBindings.findChildViewById(rootView, id);
      if (tvVendorName == null) {
        break missingId;
      }

      id = R.id.vTopLine;
      View vTopLine = ViewBindings.findChildViewById(rootView, id);
      if (vTopLine == null) {
        break missingId;
      }

      // The second cast of rootView repeats the one made for clContent and cannot fail at this
      // point.
      return new TodoListItemGroupBinding((ConstraintLayout) rootView, clContent, clItemContent,
          clVendorName, ivDone, spFooter, spUnderTopLine, tvDistance, tvTaskType, tvUnPlanned,
          tvUnPlannedTop, tvVendorAddress, tvVendorName, vTopLine);
    }
    // For example, the message reads "Missing required view with ID: com.renvabex.tochki:id/ivDone"
    // when ivDone is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means an adapter never receives a binding with missing
    // views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
