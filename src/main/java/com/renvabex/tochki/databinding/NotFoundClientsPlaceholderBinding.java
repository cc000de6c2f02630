/*
 * Holds typed references to the views of the not_found_clients_placeholder layout: a
 * ConstraintLayout root with one ImageView and two TextViews. Both inflate overloads inflate the
 * layout and hand the result to bind. bind resolves every child by id and throws before
 * construction if one is absent, so each public field is non-null in any instance that exists.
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

@SuppressWarnings("unused")
public final class NotFoundClientsPlaceholderBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the inflated layout's own root, not the parent passed to inflate.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView textView;

  private NotFoundClientsPlaceholderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView icon, @NonNull TextView textValue, @NonNull TextView textView) {
    this.rootView = rootView;
    this.icon = icon;
    this.textValue = textValue;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotFoundClientsPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotFoundClientsPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding afterwards keeps root pointing at the
    // layout's own root; when attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.not_found_clients_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotFoundClientsPlaceholderBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new NotFoundClientsPlaceholderBinding((ConstraintLayout) rootView, icon, textValue,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
