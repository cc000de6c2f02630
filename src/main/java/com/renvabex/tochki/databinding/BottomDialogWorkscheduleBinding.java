/*
 * Gives typed access to the bottom_dialog_workschedule layout, whose three children are a plain
 * view and two text views. inflate inflates the layout and calls bind. bind resolves the three IDs
 * in order and either builds the binding or throws NullPointerException naming the first missing
 * view.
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

public final class BottomDialogWorkscheduleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View topLine;

  @NonNull
  public final TextView tvSchedule;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so a caller gets an instance only from inflate or bind, with all three views already
   * checked.
   */
  private BottomDialogWorkscheduleBinding(@NonNull ConstraintLayout rootView, @NonNull View topLine,
      @NonNull TextView tvSchedule, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.topLine = topLine;
    this.tvSchedule = tvSchedule;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogWorkscheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogWorkscheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the caller must place getRoot() into a container. With true, the
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.bottom_dialog_workschedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogWorkscheduleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run topLine, tvSchedule, tvTitle; if topLine is absent, the others are not
      // searched.
      id = R.id.topLine;
      View topLine = ViewBindings.findChildViewById(rootView, id);
      if (topLine == null) {
        break missingId;
      }

      id = R.id.tvSchedule;
      TextView tvSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedule == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new BottomDialogWorkscheduleBinding((ConstraintLayout) rootView, topLine, tvSchedule,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
