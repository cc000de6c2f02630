/*
 * Wraps the vendor_task_item layout in one object whose final fields point at its child views.
 * Callers either go through inflate, which calls bind, or call bind on a view they already hold.
 * The constructor is private and is called only from bind, after every lookup has succeeded, so
 * each instance holds a full set of non-null views. The root must be a LinearLayout, and it is
 * exposed both through getRoot and as clItem.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class VendorTaskItemBinding implements ViewBinding {
  /**
   * This is the same object as clItem; it is private so that outside code reaches it through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clItem;

  @NonNull
  public final ConstraintLayout clItemContent;

  @NonNull
  public final ImageView ivDone;

  @NonNull
  public final Space spFooter;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRoute;

  @NonNull
  public final TextView tvTaskType;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnPlanned;

  @NonNull
  public final View vTopLine;

  private VendorTaskItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout clItem,
      @NonNull ConstraintLayout clItemContent, @NonNull ImageView ivDone, @NonNull Space spFooter,
      @NonNull TextView tvName, @NonNull TextView tvRoute, @NonNull TextView tvTaskType,
      @NonNull TextView tvTime, @NonNull TextView tvUnPlanned, @NonNull View vTopLine) {
    this.rootView = rootView;
    this.clItem = clItem;
    this.clItemContent = clItemContent;
    this.ivDone = ivDone;
    this.spFooter = spFooter;
    this.tvName = tvName;
    this.tvRoute = tvRoute;
    this.tvTaskType = tvTaskType;
    this.tvTime = tvTime;
    this.tvUnPlanned = tvUnPlanned;
    this.vTopLine = vTopLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VendorTaskItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes have no parent to turn them into
    // LayoutParams, and the view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VendorTaskItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent. A
    // non-null parent still supplies LayoutParams. Attaching is done by hand below, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.vendor_task_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VendorTaskItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // The root itself serves as clItem rather than being searched for, so this cast throws
      // ClassCastException unless the layout root is a LinearLayout.
      LinearLayout clItem = (LinearLayout) rootView;

      // The lookup order decides which name is reported. If both tvName and tvTime are absent, the
      // block breaks at tvName with id holding R.id.tvName, and tvTime is never checked.
      id = R.id.clItemContent;
      ConstraintLayout clItemContent = ViewBindings.findChildViewById(rootView, id);
      if (clItemContent == null) {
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

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRoute;
      TextView tvRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvRoute == null) {
        break missingId;
      }

      id = R.id.tvTaskType;
      TextView tvTaskType = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskType == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUnPlanned;
      TextView tvUnPlanned = ViewBindings.findChildViewById(rootView, id);
      if (tvUnPlanned == null) {
        break missingId;
      }

      id = R.id.vTopLine;
      View vTopLine = ViewBindings.findChildViewById(rootView, id);
      if (vTopLine == null) {
        break missingId;
      }

      // This is reached only after all nine lookups return non-null views.
      return new VendorTaskItemBinding((LinearLayout) rootView, clItem, clItemContent, ivDone,
          spFooter, tvName, tvRoute, tvTaskType, tvTime, tvUnPlanned, vTopLine);
    }
    // Every break leaves id set to the lookup that failed. getResourceName turns that int into its
    // package:id/entry form, so a missing tvRoute gives a message ending in id/tvRoute.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
