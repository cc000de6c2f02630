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

public final class TodoListItemTripBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivRoute;

  @NonNull
  public final TextView tvRouteComment;

  @NonNull
  public final TextView tvRouteName;

  /**
   * Only bind constructs instances, after confirming that each view is non-null.
   */
  private TodoListItemTripBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivRoute,
      @NonNull TextView tvRouteComment, @NonNull TextView tvRouteName) {
    this.rootView = rootView;
    this.ivRoute = ivRoute;
    this.tvRouteComment = tvRouteComment;
    this.tvRouteName = tvRouteName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach, so the view comes back detached.
   */
  @NonNull
  public static TodoListItemTripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoListItemTripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the trip root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.todo_list_item_trip, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ConstraintLayout cast happens only at construction, after all three lookups, so a wrong
   * root type is reported after any missing id.
   */
  @NonNull
  public static TodoListItemTripBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept in `id`.
    int id;
    missingId: {
      // Lookups stop at the first missing view, so only that view's id appears in the message.
      id = R.id.ivRoute;
      ImageView ivRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivRoute == null) {
        break missingId;
      }

      id = R.id.tvRouteComment;
      TextView tvRouteComment = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteComment == null) {
        break missingId;
      }

      id = R.id.tvRouteName;
      TextView tvRouteName = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteName == null) {
        break missingId;
      }

      return new TodoListItemTripBinding((ConstraintLayout) rootView, ivRoute, tvRouteComment,
          tvRouteName);
    }
    // For example, the message reads "Missing required view with ID: com.renvabex.tochki:id/ivRoute"
    // when ivRoute is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The method never returns null; the caller gets either a complete binding or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
