/*
 * Binds the bottom_dialog_photo_context layout, a divider, a value text and two menu entries, to
 * typed fields. inflate produces the view tree and passes it to bind, which finds each required
 * child by id; if one is absent it throws with that child's resource name. Instances are built
 * only by bind through the private constructor, and the fields never change afterwards.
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

public final class BottomDialogPhotoContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A plain View, so bind does not check its class.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView tvMenuPhotoDefault;

  @NonNull
  public final TextView tvMenuPhotoDelete;

  private BottomDialogPhotoContextBinding(@NonNull ConstraintLayout rootView, @NonNull View line,
      @NonNull TextView textValue, @NonNull TextView tvMenuPhotoDefault,
      @NonNull TextView tvMenuPhotoDelete) {
    this.rootView = rootView;
    this.line = line;
    this.textValue = textValue;
    this.tvMenuPhotoDefault = tvMenuPhotoDefault;
    this.tvMenuPhotoDelete = tvMenuPhotoDelete;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogPhotoContextBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogPhotoContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams here; attaching is done below, so the view is never
    // added twice.
    View root = inflater.inflate(R.layout.bottom_dialog_photo_context, parent, false);
    // parent must be non-null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogPhotoContextBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Children are looked up in this order: line, textValue, tvMenuPhotoDefault,
    // tvMenuPhotoDelete; the first one not found stops the search.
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

      id = R.id.tvMenuPhotoDefault;
      TextView tvMenuPhotoDefault = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuPhotoDefault == null) {
        break missingId;
      }

      id = R.id.tvMenuPhotoDelete;
      TextView tvMenuPhotoDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuPhotoDelete == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new BottomDialogPhotoContextBinding((ConstraintLayout) rootView, line, textValue,
          tvMenuPhotoDefault, tvMenuPhotoDelete);
    }
    // id still holds the id that failed, e.g. R.id.tvMenuPhotoDelete when only that entry is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
