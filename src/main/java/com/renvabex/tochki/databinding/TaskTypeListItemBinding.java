/*
 * Gives typed access to the task_type_list_item layout: a ConstraintLayout root plus five
 * descendants, two of them TextViews. The inflate overloads end in bind, which finds each ID in a
 * fixed order. bind throws a NullPointerException naming the first missing view, or builds the
 * binding through the private constructor when all are found. Callers then read the public final
 * fields.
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

public final class TaskTypeListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by ID among the root's descendants, so it is a different view from the root returned by
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout clTask;

  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final TextView tvTaskTypeComment;

  @NonNull
  public final TextView tvTaskTypeName;

  @NonNull
  public final View vTopLine;

  /**
   * Private, so every instance comes from bind with all five views already checked non-null.
   */
  private TaskTypeListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTask, @NonNull ImageView ivSelected,
      @NonNull TextView tvTaskTypeComment, @NonNull TextView tvTaskTypeName,
      @NonNull View vTopLine) {
    this.rootView = rootView;
    this.clTask = clTask;
    this.ivSelected = ivSelected;
    this.tvTaskTypeComment = tvTaskTypeComment;
    this.tvTaskTypeName = tvTaskTypeName;
    this.vTopLine = vTopLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskTypeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskTypeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only gives the root its layout params; attaching is done separately so that bind
    // receives the layout root, not the parent.
    View root = inflater.inflate(R.layout.task_type_list_item, parent, false);
    // If attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskTypeListItemBinding bind(@NonNull View rootView) {
    // On the first missing child view, leave the block and report its ID.
    int id;
    missingId: {
      // id is reassigned before each lookup so the error path can name the view that was not
      // found; earlier lookups win when several are missing.
      id = R.id.clTask;
      ConstraintLayout clTask = ViewBindings.findChildViewById(rootView, id);
      if (clTask == null) {
        break missingId;
      }

      id = R.id.ivSelected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.tvTaskTypeComment;
      TextView tvTaskTypeComment = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskTypeComment == null) {
        break missingId;
      }

      id = R.id.tvTaskTypeName;
      TextView tvTaskTypeName = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskTypeName == null) {
        break missingId;
      }

      id = R.id.vTopLine;
      View vTopLine = ViewBindings.findChildViewById(rootView, id);
      if (vTopLine == null) {
        break missingId;
      }

      // Casting is deferred until every lookup has succeeded; a root of another type throws
      // ClassCastException here.
      return new TaskTypeListItemBinding((ConstraintLayout) rootView, clTask, ivSelected,
          tvTaskTypeComment, tvTaskTypeName, vTopLine);
    }
    // Converts the failing ID into its resource name for the message, for example one ending in
    // id/vTopLine.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
