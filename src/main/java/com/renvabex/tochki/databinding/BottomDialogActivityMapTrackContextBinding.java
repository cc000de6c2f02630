/*
 * Binds the bottom_dialog_activity_map_track_context layout: four TextViews, two plain Views and
 * the ConstraintLayout root. bind resolves the six views one after another below the root, returns
 * an instance only when all six exist and otherwise throws a NullPointerException that names the
 * missing id, so callers can rely on every field being non-null.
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

public final class BottomDialogActivityMapTrackContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a TextView despite its name, so only TextView methods apply to it without a cast.
   */
  @NonNull
  public final TextView tvCheckboxShowPlannedTrack;

  @NonNull
  public final TextView tvShowAll;

  @NonNull
  public final TextView tvShowTrack;

  @NonNull
  public final TextView tvTitle;

  /**
   * vLineMenuSeparator and vLineTitle are bare Views; only View properties such as visibility can
   * be changed through them.
   */
  @NonNull
  public final View vLineMenuSeparator;

  @NonNull
  public final View vLineTitle;

  private BottomDialogActivityMapTrackContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvCheckboxShowPlannedTrack, @NonNull TextView tvShowAll,
      @NonNull TextView tvShowTrack, @NonNull TextView tvTitle,
      @NonNull View vLineMenuSeparator, @NonNull View vLineTitle) {
    this.rootView = rootView;
    this.tvCheckboxShowPlannedTrack = tvCheckboxShowPlannedTrack;
    this.tvShowAll = tvShowAll;
    this.tvShowTrack = tvShowTrack;
    this.tvTitle = tvTitle;
    this.vLineMenuSeparator = vLineMenuSeparator;
    this.vLineTitle = vLineTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogActivityMapTrackContextBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogActivityMapTrackContextBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the inflater here; the root is attached by the
    // addView call below, which requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_dialog_activity_map_track_context, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogActivityMapTrackContextBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups in a fixed order, each breaking out of the labeled block on a miss; if
    // tv_show_all and vLineTitle were both absent, id would be R.id.tv_show_all, the earlier of
    // the two, when the error is raised.
    missingId: {
      id = R.id.tv_checkbox_show_planned_track;
      TextView tvCheckboxShowPlannedTrack = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckboxShowPlannedTrack == null) {
        break missingId;
      }

      id = R.id.tv_show_all;
      TextView tvShowAll = ViewBindings.findChildViewById(rootView, id);
      if (tvShowAll == null) {
        break missingId;
      }

      id = R.id.tv_show_track;
      TextView tvShowTrack = ViewBindings.findChildViewById(rootView, id);
      if (tvShowTrack == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vLineMenuSeparator;
      View vLineMenuSeparator = ViewBindings.findChildViewById(rootView, id);
      if (vLineMenuSeparator == null) {
        break missingId;
      }

      id = R.id.vLineTitle;
      View vLineTitle = ViewBindings.findChildViewById(rootView, id);
      if (vLineTitle == null) {
        break missingId;
      }

      // Root cast to ConstraintLayout; a differently typed root passed to bind throws
      // ClassCastException.
      return new BottomDialogActivityMapTrackContextBinding((ConstraintLayout) rootView,
          tvCheckboxShowPlannedTrack, tvShowAll, tvShowTrack, tvTitle, vLineMenuSeparator,
          vLineTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
