/*
 * Gives typed access to the views of the bottom_dialog_todo_item_context layout. Either inflate
 * overload inflates that layout and hands its root to bind. bind looks up thirteen child views by
 * ID and passes them, with the root, to the private constructor that fills the final fields.
 * Because bind stops at the first lookup that returns null and throws, a binding object exists
 * only when every one of those views was found. getRoot returns the same root view that bind
 * received.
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

public final class BottomDialogTodoItemContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clTitle;

  @NonNull
  public final ImageView ivAddPhoto;

  @NonNull
  public final ImageView ivOpenVendor;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final View line;

  @NonNull
  public final TextView tvMenuShowOnMap;

  @NonNull
  public final TextView tvMenuShowPhotos;

  @NonNull
  public final TextView tvMenuShowRoute;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vAddPhotoForeground;

  @NonNull
  public final View vPhotoForeground;

  @NonNull
  public final View vVendorForeground;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * each field is assigned once here and never changes.
   */
  private BottomDialogTodoItemContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTitle, @NonNull ImageView ivAddPhoto,
      @NonNull ImageView ivOpenVendor, @NonNull ImageView ivPhoto, @NonNull View line,
      @NonNull TextView tvMenuShowOnMap, @NonNull TextView tvMenuShowPhotos,
      @NonNull TextView tvMenuShowRoute, @NonNull TextView tvSubTitle, @NonNull TextView tvTitle,
      @NonNull View vAddPhotoForeground, @NonNull View vPhotoForeground,
      @NonNull View vVendorForeground) {
    this.rootView = rootView;
    this.clTitle = clTitle;
    this.ivAddPhoto = ivAddPhoto;
    this.ivOpenVendor = ivOpenVendor;
    this.ivPhoto = ivPhoto;
    this.line = line;
    this.tvMenuShowOnMap = tvMenuShowOnMap;
    this.tvMenuShowPhotos = tvMenuShowPhotos;
    this.tvMenuShowRoute = tvMenuShowRoute;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
    this.vAddPhotoForeground = vAddPhotoForeground;
    this.vPhotoForeground = vPhotoForeground;
    this.vVendorForeground = vVendorForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the stored view that bind was given, cast to ConstraintLayout; repeated calls return
    // the same object.
    return rootView;
  }

  @NonNull
  public static BottomDialogTodoItemContextBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout's own layout_ attributes get no container to build
    // params from and the root is left detached; the caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogTodoItemContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching. With a non-null parent the inflater still uses it to
    // build matching layout params for the root, and the returned view stays the layout's own root
    // rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.bottom_dialog_todo_item_context, parent, false);
    // Attaching is done by hand here, so attachToParent true with a null parent throws
    // NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in a fixed order and reports only the first one missing. If all are found,
   * the root must be a ConstraintLayout or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static BottomDialogTodoItemContextBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it still holds the ID that failed.
    int id;
    missingId: {
      id = R.id.clTitle;
      // findChildViewById searches only the views below rootView, so an ID carried by the root
      // itself would not match here.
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

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.tvMenuShowOnMap;
      TextView tvMenuShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuShowOnMap == null) {
        break missingId;
      }

      id = R.id.tvMenuShowPhotos;
      TextView tvMenuShowPhotos = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuShowPhotos == null) {
        break missingId;
      }

      id = R.id.tvMenuShowRoute;
      TextView tvMenuShowRoute = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuShowRoute == null) {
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

      return new BottomDialogTodoItemContextBinding((ConstraintLayout) rootView, clTitle,
          ivAddPhoto, ivOpenVendor, ivPhoto, line, tvMenuShowOnMap, tvMenuShowPhotos,
          tvMenuShowRoute, tvSubTitle, tvTitle, vAddPhotoForeground, vPhotoForeground,
          vVendorForeground);
    }
    // Turns the numeric ID into its full resource name, such as "com.renvabex.tochki:id/clTitle", so
    // the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
