/*
 * Binds the select_text_dialog layout, holding an EditText and an ImageView under a
 * ConstraintLayout root. inflate creates the layout and passes it to bind. bind finds etText and
 * then ivClear, throwing with the first missing view's resource name. Only when both are found
 * does the private constructor store them with the root.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class SelectTextDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etText;

  @NonNull
  public final ImageView ivClear;

  private SelectTextDialogBinding(@NonNull ConstraintLayout rootView, @NonNull EditText etText,
      @NonNull ImageView ivClear) {
    this.rootView = rootView;
    this.etText = etText;
    this.ivClear = ivClear;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectTextDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTextDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout root, not parent. A true attachToParent
    // requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.select_text_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectTextDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.etText;
      EditText etText = ViewBindings.findChildViewById(rootView, id);
      if (etText == null) {
        break missingId;
      }

      // Tried only after etText was found, so a layout missing both views reports etText.
      id = R.id.ivClear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root and throws ClassCastException otherwise.
      return new SelectTextDialogBinding((ConstraintLayout) rootView, etText, ivClear);
    }
    // id holds the failed lookup, e.g. R.id.ivClear when only ivClear is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
