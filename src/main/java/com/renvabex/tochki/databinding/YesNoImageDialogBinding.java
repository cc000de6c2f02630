/*
 * Wraps the yes_no_image_dialog layout, a ConstraintLayout root with an image view and a text
 * view. inflate builds the tree and passes it to bind. bind finds both children by id and returns
 * a populated object, or throws naming whichever child was missing first.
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

public final class YesNoImageDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final TextView tvMessage;

  private YesNoImageDialogBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPhoto,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.ivPhoto = ivPhoto;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YesNoImageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no LayoutParams from its layout_* attributes, and the caller
    // must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YesNoImageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false yields the layout root, and any parent supplies only LayoutParams here. attachToParent
    // set to true relies on parent being non-null for the addView below.
    View root = inflater.inflate(R.layout.yes_no_image_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YesNoImageDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // ivPhoto is checked before tvMessage, so a layout lacking both reports ivPhoto.
      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a wrong root type surfaces as
      // ClassCastException rather than as the missing-view error.
      return new YesNoImageDialogBinding((ConstraintLayout) rootView, ivPhoto, tvMessage);
    }
    // id holds the lookup that returned null, and its resource name, such as one ending in
    // id/tvMessage, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
