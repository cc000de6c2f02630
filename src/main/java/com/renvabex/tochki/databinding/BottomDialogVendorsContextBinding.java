/*
 * Gives typed access to the four child views of the bottom_dialog_vendors_context layout: three
 * text views and one plain view. Inflation goes through inflate and then bind. bind finds each
 * view by ID in order and either constructs the binding with all four or throws
 * NullPointerException naming the first absent ID.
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

public final class BottomDialogVendorsContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvSortByDistance;

  @NonNull
  public final TextView tvSortByName;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vLineTitle;

  private BottomDialogVendorsContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvSortByDistance, @NonNull TextView tvSortByName, @NonNull TextView tvTitle,
      @NonNull View vLineTitle) {
    this.rootView = rootView;
    this.tvSortByDistance = tvSortByDistance;
    this.tvSortByName = tvSortByName;
    this.tvTitle = tvTitle;
    this.vLineTitle = vLineTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is stored by bind in a final field, so repeated calls return the same view.
    return rootView;
  }

  @NonNull
  public static BottomDialogVendorsContextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogVendorsContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, if given, only supplies layout params here; attachment is handled below.
    View root = inflater.inflate(R.layout.bottom_dialog_vendors_context, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of the lookups decides which ID is reported when several are missing. With both
   * tv_sort_by_name and tvTitle absent, the block breaks at tv_sort_by_name and only that one is
   * named.
   */
  @NonNull
  public static BottomDialogVendorsContextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_sort_by_distance;
      TextView tvSortByDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvSortByDistance == null) {
        break missingId;
      }

      id = R.id.tv_sort_by_name;
      TextView tvSortByName = ViewBindings.findChildViewById(rootView, id);
      if (tvSortByName == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vLineTitle;
      View vLineTitle = ViewBindings.findChildViewById(rootView, id);
      if (vLineTitle == null) {
        break missingId;
      }

      // tvTitle and vLineTitle are IDs also used by other layouts in this package. The lookups are
      // scoped to this root, so views with the same ID elsewhere are not picked up.
      return new BottomDialogVendorsContextBinding((ConstraintLayout) rootView, tvSortByDistance,
          tvSortByName, tvTitle, vLineTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
