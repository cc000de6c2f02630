/*
 * Binds the photo list item layout to typed fields for its content container, check icon, photo
 * and foreground overlay. Each inflate overload ends in bind, which looks up the three child views
 * by id and throws, naming the first one that is absent. The root itself serves as clItemContent,
 * so that field and getRoot return the same view.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class VendorPhotoListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clItemContent;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final View vForeground;

  /**
   * bind passes the same object as rootView and clItemContent.
   */
  private VendorPhotoListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clItemContent, @NonNull ImageView ivCheck,
      @NonNull ImageView ivPhoto, @NonNull View vForeground) {
    this.rootView = rootView;
    this.clItemContent = clItemContent;
    this.ivCheck = ivCheck;
    this.ivPhoto = ivPhoto;
    this.vForeground = vForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VendorPhotoListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's XML layout parameters are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VendorPhotoListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by hand afterwards. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.vendor_photo_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VendorPhotoListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is reused as the content container instead of being looked up, so this step never
      // causes a missing-id failure. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout clItemContent = (ConstraintLayout) rootView;

      // Views are checked in the order ivCheck, ivPhoto, vForeground, and id then names the first
      // absent one.
      id = R.id.ivCheck;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.vForeground;
      View vForeground = ViewBindings.findChildViewById(rootView, id);
      if (vForeground == null) {
        break missingId;
      }

      return new VendorPhotoListItemBinding((ConstraintLayout) rootView, clItemContent, ivCheck,
          ivPhoto, vForeground);
    }
    // Resolves the numeric id to its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
