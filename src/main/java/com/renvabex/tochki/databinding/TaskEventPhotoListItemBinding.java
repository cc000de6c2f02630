/*
 * Gives typed access to the task_event_photo_list_item layout, whose ConstraintLayout root is
 * exposed both through getRoot and as the field clItemContent. Inflation ends in bind, which
 * checks five child IDs in order. bind throws a NullPointerException naming the first absent one;
 * only when all exist does it call the private constructor. The binding keeps no state beyond its
 * final view references.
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

public final class TaskEventPhotoListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind takes it from the root view itself rather than by an ID lookup.
   */
  @NonNull
  public final ConstraintLayout clItemContent;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final View vCommentForeground;

  @NonNull
  public final View vPhotoForeground;

  /**
   * Private; only bind calls it, after the five child lookups have all succeeded.
   */
  private TaskEventPhotoListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clItemContent, @NonNull ImageView ivPhoto,
      @NonNull TextView tvComment, @NonNull TextView tvTime, @NonNull View vCommentForeground,
      @NonNull View vPhotoForeground) {
    this.rootView = rootView;
    this.clItemContent = clItemContent;
    this.ivPhoto = ivPhoto;
    this.tvComment = tvComment;
    this.tvTime = tvTime;
    this.vCommentForeground = vCommentForeground;
    this.vPhotoForeground = vPhotoForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskEventPhotoListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskEventPhotoListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params for the root; attachToRoot is false so the returned view
    // is the layout root that bind expects.
    View root = inflater.inflate(R.layout.task_event_photo_list_item, parent, false);
    // Needs a non-null parent when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskEventPhotoListItemBinding bind(@NonNull View rootView) {
    // On the first missing child view, leave the block and report its ID.
    int id;
    missingId: {
      // The root is this view, so it is taken by cast, not searched for, and needs no null check.
      // A root of any other type throws ClassCastException here, before any child lookup.
      ConstraintLayout clItemContent = (ConstraintLayout) rootView;

      // From here id tracks the lookup in progress. If several of ivPhoto, tvComment, tvTime and
      // the two foreground views are missing, the error names the first in this order.
      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.tvComment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.vCommentForeground;
      View vCommentForeground = ViewBindings.findChildViewById(rootView, id);
      if (vCommentForeground == null) {
        break missingId;
      }

      id = R.id.vPhotoForeground;
      View vPhotoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vPhotoForeground == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as clItemContent.
      return new TaskEventPhotoListItemBinding((ConstraintLayout) rootView, clItemContent, ivPhoto,
          tvComment, tvTime, vCommentForeground, vPhotoForeground);
    }
    // The message carries the resource name of id, the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
