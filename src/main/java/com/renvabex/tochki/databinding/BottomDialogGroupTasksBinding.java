/*
 * Binds the bottom_dialog_group_tasks layout to twelve typed references: ImageViews, plain
 * foreground and line Views, two TextViews, a nested ConstraintLayout and a RecyclerView. inflate
 * creates the tree and passes it to bind, which resolves the twelve views in declaration order,
 * returns an instance only when all are found, and otherwise throws a NullPointerException with
 * the resource name of the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class BottomDialogGroupTasksBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomLine;

  /**
   * clTitle is a ConstraintLayout nested inside the root; it is distinct from rootView, which
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout clTitle;

  @NonNull
  public final ImageView ivAddPhoto;

  @NonNull
  public final ImageView ivOpenVendor;

  @NonNull
  public final ImageView ivPhoto;

  /**
   * Only the RecyclerView reference is kept; no adapter or layout manager is set by this class.
   */
  @NonNull
  public final RecyclerView rvEvents;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * vAddPhotoForeground, vPhotoForeground and vVendorForeground are bare Views, so through these
   * fields only View-level properties such as visibility, click listeners or background can be
   * changed.
   */
  @NonNull
  public final View vAddPhotoForeground;

  @NonNull
  public final View vLine;

  @NonNull
  public final View vPhotoForeground;

  @NonNull
  public final View vVendorForeground;

  private BottomDialogGroupTasksBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomLine, @NonNull ConstraintLayout clTitle, @NonNull ImageView ivAddPhoto,
      @NonNull ImageView ivOpenVendor, @NonNull ImageView ivPhoto, @NonNull RecyclerView rvEvents,
      @NonNull TextView tvSubTitle, @NonNull TextView tvTitle,
      @NonNull View vAddPhotoForeground, @NonNull View vLine, @NonNull View vPhotoForeground,
      @NonNull View vVendorForeground) {
    this.rootView = rootView;
    this.bottomLine = bottomLine;
    this.clTitle = clTitle;
    this.ivAddPhoto = ivAddPhoto;
    this.ivOpenVendor = ivOpenVendor;
    this.ivPhoto = ivPhoto;
    this.rvEvents = rvEvents;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
    this.vAddPhotoForeground = vAddPhotoForeground;
    this.vLine = vLine;
    this.vPhotoForeground = vPhotoForeground;
    this.vVendorForeground = vVendorForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogGroupTasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogGroupTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only provides layout params; attachment happens in the
    // addView call below, which throws a NullPointerException if attachToParent is true and parent
    // is null.
    View root = inflater.inflate(R.layout.bottom_dialog_group_tasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogGroupTasksBinding bind(@NonNull View rootView) {
    int id;
    // Twelve lookups in a fixed order; each miss breaks out with id left at that view. If ivPhoto
    // and vLine were both absent, the message names ivPhoto, checked fifth, and the later lookups,
    // vLine among them, never run.
    missingId: {
      id = R.id.bottomLine;
      View bottomLine = ViewBindings.findChildViewById(rootView, id);
      if (bottomLine == null) {
        break missingId;
      }

      id = R.id.clTitle;
      ConstraintLayout clTitle = ViewBindings.findChildViewById(rootView, id);
      if (clTitle == null) {
        break missingId;
      }

      id = R.id.ivAddPhoto;
      ImageView ivAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivAddPhoto == null) {
        break missingId;
      }

      id = R.id.ivOpenVendor;
      ImageView ivOpenVendor = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenVendor == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.rvEvents;
      RecyclerView rvEvents = ViewBindings.findChildViewById(rootView, id);
      if (rvEvents == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vAddPhotoForeground;
      View vAddPhotoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vAddPhotoForeground == null) {
        break missingId;
      }

      id = R.id.vLine;
      View vLine = ViewBindings.findChildViewById(rootView, id);
      if (vLine == null) {
        break missingId;
      }

      id = R.id.vPhotoForeground;
      View vPhotoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vPhotoForeground == null) {
        break missingId;
      }

      id = R.id.vVendorForeground;
      View vVendorForeground = ViewBindings.findChildViewById(rootView, id);
      if (vVendorForeground == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned non-null; the cast assumes the view handed
      // to bind is a ConstraintLayout and throws ClassCastException otherwise.
      return new BottomDialogGroupTasksBinding((ConstraintLayout) rootView, bottomLine, clTitle,
          ivAddPhoto, ivOpenVendor, ivPhoto, rvEvents, tvSubTitle, tvTitle, vAddPhotoForeground,
          vLine, vPhotoForeground, vVendorForeground);
    }
    // getResourceName converts the numeric id left by the failed lookup into its full resource
    // name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
