/*
 * Gives typed access to the task_result_type_list_item layout: a ConstraintLayout root plus five
 * descendants, among them a nested ConstraintLayout, two ImageViews, a TextView and a plain View.
 * Each instance is built by bind. bind resolves the five IDs in a fixed order and throws a
 * NullPointerException naming the first one that is absent. Otherwise it hands them all to the
 * private constructor, and no field changes after that.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class TaskResultTypeListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up by ID among the root's descendants, so it is a separate view from the one getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout clTaskResultItem;

  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final ImageView ivTaskResultIcon;

  @NonNull
  public final TextView tvTaskResultName;

  @NonNull
  public final View vTopLine;

  /**
   * Only bind calls this, once each lookup has returned a view, so none of the stored fields is
   * null.
   */
  private TaskResultTypeListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTaskResultItem, @NonNull ImageView ivSelected,
      @NonNull ImageView ivTaskResultIcon, @NonNull TextView tvTaskResultName,
      @NonNull View vTopLine) {
    this.rootView = rootView;
    this.clTaskResultItem = clTaskResultItem;
    this.ivSelected = ivSelected;
    this.ivTaskResultIcon = ivTaskResultIcon;
    this.tvTaskResultName = tvTaskResultName;
    this.vTopLine = vTopLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskResultTypeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskResultTypeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params; attachToRoot stays false so inflate
    // returns the layout root for bind.
    View root = inflater.inflate(R.layout.task_result_type_list_item, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskResultTypeListItemBinding bind(@NonNull View rootView) {
    // On the first missing child view, leave the block and report its ID.
    int id;
    missingId: {
      // Order of lookups sets which ID is reported: with ivSelected and vTopLine both absent, only
      // ivSelected is named.
      id = R.id.clTaskResultItem;
      ConstraintLayout clTaskResultItem = ViewBindings.findChildViewById(rootView, id);
      if (clTaskResultItem == null) {
        break missingId;
      }

      id = R.id.ivSelected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.ivTaskResultIcon;
      ImageView ivTaskResultIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskResultIcon == null) {
        break missingId;
      }

      id = R.id.tvTaskResultName;
      TextView tvTaskResultName = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskResultName == null) {
        break missingId;
      }

      id = R.id.vTopLine;
      View vTopLine = ViewBindings.findChildViewById(rootView, id);
      if (vTopLine == null) {
        break missingId;
      }

      // The cast runs only after all five lookups pass; a root of another type throws
      // ClassCastException here.
      return new TaskResultTypeListItemBinding((ConstraintLayout) rootView, clTaskResultItem,
          ivSelected, ivTaskResultIcon, tvTaskResultName, vTopLine);
    }
    // id holds the ID of the lookup that broke out of the block, and getResourceName turns it into
    // a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
