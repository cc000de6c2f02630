/*
 * Wraps the vendors_list_item layout, whose root is a ConstraintLayout, and exposes eight of its
 * children as final fields. inflate builds the view tree and passes it to bind. bind looks up each
 * child by id and builds the object only when none is missing; otherwise it throws with the
 * resource name of the first gap. No child field refers to the root, which is reached only through
 * getRoot.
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

public final class VendorsListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clIndicators;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final View line;

  @NonNull
  public final TextView newIndicator;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvNoCoordinates;

  private VendorsListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clIndicators, @NonNull ImageView infoButton, @NonNull View line,
      @NonNull TextView newIndicator, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull TextView tvDistance, @NonNull TextView tvNoCoordinates) {
    this.rootView = rootView;
    this.clIndicators = clIndicators;
    this.infoButton = infoButton;
    this.line = line;
    this.newIndicator = newIndicator;
    this.subtitle = subtitle;
    this.title = title;
    this.tvDistance = tvDistance;
    this.tvNoCoordinates = tvNoCoordinates;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VendorsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout_* attributes on the root are not turned into LayoutParams, and the
    // view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VendorsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root. A given parent is still used for
    // LayoutParams, and attachToParent set to true relies on that parent being non-null for the
    // addView below.
    View root = inflater.inflate(R.layout.vendors_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VendorsListItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // Unlike layouts whose root doubles as a field, every field here is searched for among the
      // root's descendants, including the cl_indicators container.
      id = R.id.cl_indicators;
      ConstraintLayout clIndicators = ViewBindings.findChildViewById(rootView, id);
      if (clIndicators == null) {
        break missingId;
      }

      id = R.id.info_button;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.new_indicator;
      TextView newIndicator = ViewBindings.findChildViewById(rootView, id);
      if (newIndicator == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // If both title and tv_distance are missing, only title is reported, because the block is
      // left at the first null.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tv_no_coordinates;
      TextView tvNoCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCoordinates == null) {
        break missingId;
      }

      // The root is cast only here, after all eight lookups. A root of another type that does have
      // every child fails with ClassCastException rather than the missing-view error.
      return new VendorsListItemBinding((ConstraintLayout) rootView, clIndicators, infoButton, line,
          newIndicator, subtitle, title, tvDistance, tvNoCoordinates);
    }
    // id still holds the failed lookup, for example R.id.subtitle, which resolves to a name ending
    // in id/subtitle for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
