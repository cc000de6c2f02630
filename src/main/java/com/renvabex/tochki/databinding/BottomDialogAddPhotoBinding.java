/*
 * Binds the bottom_dialog_add_photo layout, exposing a plain View, a textValue TextView and two
 * menu TextViews, tvMenuCamera and tvMenuGallery. inflate creates the tree and bind checks each of
 * the four views in order, returning a fully populated instance or throwing on the first that is
 * absent.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class BottomDialogAddPhotoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView tvMenuCamera;

  @NonNull
  public final TextView tvMenuGallery;

  private BottomDialogAddPhotoBinding(@NonNull ConstraintLayout rootView, @NonNull View line,
      @NonNull TextView textValue, @NonNull TextView tvMenuCamera, @NonNull TextView tvMenuGallery) {
    this.rootView = rootView;
    this.line = line;
    this.textValue = textValue;
    this.tvMenuCamera = tvMenuCamera;
    this.tvMenuGallery = tvMenuGallery;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogAddPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogAddPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent only shapes the layout params; attaching is
    // done below and fails on a null parent.
    View root = inflater.inflate(R.layout.bottom_dialog_add_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogAddPhotoBinding bind(@NonNull View rootView) {
    int id;
    // On any miss control jumps past the return to the error path with id left at the failed view;
    // for example, if only tvMenuGallery is absent, the first three lookups succeed and the
    // message names tvMenuGallery.
    missingId: {
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      id = R.id.tvMenuCamera;
      TextView tvMenuCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCamera == null) {
        break missingId;
      }

      id = R.id.tvMenuGallery;
      TextView tvMenuGallery = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuGallery == null) {
        break missingId;
      }

      // Reached only after all four lookups returned non-null, so every field of the new instance
      // is set; the cast needs a ConstraintLayout root.
      return new BottomDialogAddPhotoBinding((ConstraintLayout) rootView, line, textValue,
          tvMenuCamera, tvMenuGallery);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
