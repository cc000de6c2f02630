/*
 * Wraps the view_custom_drop_down layout, whose ConstraintLayout root also serves as clContent,
 * together with three child views found by id. inflate creates the tree and delegates to bind.
 * bind builds the object only when all three children are present and otherwise throws, naming the
 * first one it failed to find.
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

public final class ViewCustomDropDownBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clContent;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvValue;

  @NonNull
  public final View vForeground;

  private ViewCustomDropDownBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clContent, @NonNull TextView tvHint, @NonNull TextView tvValue,
      @NonNull View vForeground) {
    this.rootView = rootView;
    this.clContent = clContent;
    this.tvHint = tvHint;
    this.tvValue = tvValue;
    this.vForeground = vForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCustomDropDownBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes produce no LayoutParams, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCustomDropDownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root because of false; attaching is left to the addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_custom_drop_down, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCustomDropDownBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // clContent is the root itself, so no lookup can fail for it. The cast throws
      // ClassCastException before any child is checked if the root is not a ConstraintLayout.
      ConstraintLayout clContent = (ConstraintLayout) rootView;

      // The checks run in the order tvHint, tvValue, vForeground. If tvValue and vForeground are
      // both absent, tvValue is the one named.
      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvValue;
      TextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      id = R.id.vForeground;
      View vForeground = ViewBindings.findChildViewById(rootView, id);
      if (vForeground == null) {
        break missingId;
      }

      return new ViewCustomDropDownBinding((ConstraintLayout) rootView, clContent, tvHint, tvValue,
          vForeground);
    }
    // id holds the failed lookup, and getResourceName expands it into package:id/entry text for
    // the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
