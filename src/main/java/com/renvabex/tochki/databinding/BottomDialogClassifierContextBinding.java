/*
 * Binds the bottom_dialog_classifier_context layout to three typed references, a plain View and
 * two TextViews, textValue and tvMenuClearValue, under a ConstraintLayout root. bind looks them up
 * in that order and returns an instance only if all three are present.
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

public final class BottomDialogClassifierContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView tvMenuClearValue;

  private BottomDialogClassifierContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull View line, @NonNull TextView textValue, @NonNull TextView tvMenuClearValue) {
    this.rootView = rootView;
    this.line = line;
    this.textValue = textValue;
    this.tvMenuClearValue = tvMenuClearValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogClassifierContextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogClassifierContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; with attachToParent true the addView call below
    // attaches the root, and a null parent makes that call throw a NullPointerException.
    View root = inflater.inflate(R.layout.bottom_dialog_classifier_context, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogClassifierContextBinding bind(@NonNull View rootView) {
    int id;
    // A miss breaks out with id naming the absent view; with line found but textValue missing, the
    // message carries the full resource name of R.id.textValue and tvMenuClearValue is never
    // searched.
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

      id = R.id.tvMenuClearValue;
      TextView tvMenuClearValue = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuClearValue == null) {
        break missingId;
      }

      // The given root must be a ConstraintLayout, otherwise this cast throws ClassCastException.
      return new BottomDialogClassifierContextBinding((ConstraintLayout) rootView, line, textValue,
          tvMenuClearValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
