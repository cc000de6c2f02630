/*
 * Wraps the view_footer_with_buttons layout. Its ConstraintLayout root also serves as clContent,
 * and seven descendants, including an AppCompatButton, are found by id. inflate builds the view
 * tree and delegates to bind. bind checks each child in a fixed order and constructs the object
 * only when all are present; otherwise it throws a NullPointerException naming the first absent
 * id. getRoot returns the same view that was passed to bind.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ViewFooterWithButtonsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btSave;

  @NonNull
  public final ConstraintLayout clContent;

  @NonNull
  public final ConstraintLayout clFooterDistance;

  @NonNull
  public final ImageView ivDistance;

  @NonNull
  public final ImageView ivHideKeyboard;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvDistanceComment;

  @NonNull
  public final View vLineFooter;

  private ViewFooterWithButtonsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btSave, @NonNull ConstraintLayout clContent,
      @NonNull ConstraintLayout clFooterDistance, @NonNull ImageView ivDistance,
      @NonNull ImageView ivHideKeyboard, @NonNull TextView tvDistance,
      @NonNull TextView tvDistanceComment, @NonNull View vLineFooter) {
    this.rootView = rootView;
    this.btSave = btSave;
    this.clContent = clContent;
    this.clFooterDistance = clFooterDistance;
    this.ivDistance = ivDistance;
    this.ivHideKeyboard = ivHideKeyboard;
    this.tvDistance = tvDistance;
    this.tvDistanceComment = tvDistanceComment;
    this.vLineFooter = vLineFooter;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFooterWithButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_* attributes without LayoutParams and attaches
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFooterWithButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument returns the layout root instead of the parent. When attachToParent is
    // true, the addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.view_footer_with_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFooterWithButtonsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // btSave is checked first, so a tree missing it is reported before the root's type is ever
      // tested.
      id = R.id.btSave;
      // The generic result is checked against AppCompatButton at this assignment. A plain view
      // that merely carries this id throws ClassCastException instead of being bound.
      AppCompatButton btSave = ViewBindings.findChildViewById(rootView, id);
      if (btSave == null) {
        break missingId;
      }

      // clContent is the root itself, so a root that is not a ConstraintLayout fails here, after
      // btSave has been found.
      ConstraintLayout clContent = (ConstraintLayout) rootView;

      id = R.id.clFooterDistance;
      ConstraintLayout clFooterDistance = ViewBindings.findChildViewById(rootView, id);
      if (clFooterDistance == null) {
        break missingId;
      }

      id = R.id.ivDistance;
      ImageView ivDistance = ViewBindings.findChildViewById(rootView, id);
      if (ivDistance == null) {
        break missingId;
      }

      id = R.id.ivHideKeyboard;
      ImageView ivHideKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (ivHideKeyboard == null) {
        break missingId;
      }

      // If tvDistance and vLineFooter are both missing, tvDistance is reported, because it is
      // checked earlier.
      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvDistanceComment;
      TextView tvDistanceComment = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceComment == null) {
        break missingId;
      }

      id = R.id.vLineFooter;
      View vLineFooter = ViewBindings.findChildViewById(rootView, id);
      if (vLineFooter == null) {
        break missingId;
      }

      // This is reached only once all seven lookups have produced non-null views.
      return new ViewFooterWithButtonsBinding((ConstraintLayout) rootView, btSave, clContent,
          clFooterDistance, ivDistance, ivHideKeyboard, tvDistance, tvDistanceComment, vLineFooter);
    }
    // id still carries the failed lookup, which getResourceName expands to package:id/entry, for
    // example ending in id/ivHideKeyboard.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
