/*
 * Binds the bottom_dialog_select_route layout, a title, a route list and two divider lines, to
 * typed fields. inflate builds the view tree and passes it to bind, which finds every required
 * child by id and throws naming the first absent one. bind only locates the RecyclerView; it sets
 * no adapter or layout manager. The private constructor stores the found views in final fields.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class BottomDialogSelectRouteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomLine;

  /**
   * Only located here; the list has no adapter until one is set on it.
   */
  @NonNull
  public final RecyclerView rvRoutes;

  @NonNull
  public final View topLine;

  @NonNull
  public final TextView tvTitle;

  private BottomDialogSelectRouteBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomLine, @NonNull RecyclerView rvRoutes, @NonNull View topLine,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomLine = bottomLine;
    this.rvRoutes = rvRoutes;
    this.topLine = topLine;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogSelectRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full form with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogSelectRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView means the root is attached at most
    // once.
    View root = inflater.inflate(R.layout.bottom_dialog_select_route, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogSelectRouteBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Order: bottomLine, rvRoutes, topLine, tvTitle; the search stops at the first id that is not
    // found.
    missingId: {
      id = R.id.bottomLine;
      View bottomLine = ViewBindings.findChildViewById(rootView, id);
      if (bottomLine == null) {
        break missingId;
      }

      id = R.id.rvRoutes;
      // A child with this id that is not a RecyclerView fails here with ClassCastException rather
      // than producing null.
      RecyclerView rvRoutes = ViewBindings.findChildViewById(rootView, id);
      if (rvRoutes == null) {
        break missingId;
      }

      id = R.id.topLine;
      View topLine = ViewBindings.findChildViewById(rootView, id);
      if (topLine == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast needs the layout root to be a ConstraintLayout.
      return new BottomDialogSelectRouteBinding((ConstraintLayout) rootView, bottomLine, rvRoutes,
          topLine, tvTitle);
    }
    // id is the id that failed, for example R.id.topLine if both lines are checked and only
    // topLine is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
