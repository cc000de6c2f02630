/*
 * Holds references to the root and four children of the inflated schedule_week_vertical layout.
 * Both inflate overloads create the layout and hand its root to bind. bind takes
 * groupScheduleVertical directly from the root, then finds the other four views by id, stopping at
 * the first one that is missing. The private constructor stores them only after every lookup has
 * succeeded.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ScheduleWeekVerticalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView. bind assigns it from the root, so it needs no id lookup and can
   * never be the view reported as missing.
   */
  @NonNull
  public final LinearLayout groupScheduleVertical;

  @NonNull
  public final ConstraintLayout groupWorkTimeTitle;

  @NonNull
  public final ImageView imageWorkTime;

  /**
   * Resolved as AndroidX SwitchCompat; a view of another class under this id fails the cast on
   * assignment in bind.
   */
  @NonNull
  public final SwitchCompat swStartStopTracking;

  @NonNull
  public final TextView tvWorkTime;

  private ScheduleWeekVerticalBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout groupScheduleVertical,
      @NonNull ConstraintLayout groupWorkTimeTitle, @NonNull ImageView imageWorkTime,
      @NonNull SwitchCompat swStartStopTracking, @NonNull TextView tvWorkTime) {
    this.rootView = rootView;
    this.groupScheduleVertical = groupScheduleVertical;
    this.groupWorkTimeTitle = groupWorkTimeTitle;
    this.imageWorkTime = imageWorkTime;
    this.swStartStopTracking = swStartStopTracking;
    this.tvWorkTime = tvWorkTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleWeekVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScheduleWeekVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind. A true attachToParent
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.schedule_week_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScheduleWeekVerticalBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      // Runs before any id is recorded. A root that is not a LinearLayout throws
      // ClassCastException here rather than the missing-view exception below.
      LinearLayout groupScheduleVertical = (LinearLayout) rootView;

      id = R.id.groupWorkTimeTitle;
      ConstraintLayout groupWorkTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupWorkTimeTitle == null) {
        break missingId;
      }

      id = R.id.imageWorkTime;
      ImageView imageWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (imageWorkTime == null) {
        break missingId;
      }

      id = R.id.swStartStopTracking;
      SwitchCompat swStartStopTracking = ViewBindings.findChildViewById(rootView, id);
      if (swStartStopTracking == null) {
        break missingId;
      }

      id = R.id.tvWorkTime;
      TextView tvWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkTime == null) {
        break missingId;
      }

      return new ScheduleWeekVerticalBinding((LinearLayout) rootView, groupScheduleVertical,
          groupWorkTimeTitle, imageWorkTime, swStartStopTracking, tvWorkTime);
    }
    // id names the first of the four lookups that failed, e.g. R.id.imageWorkTime when
    // groupWorkTimeTitle exists but imageWorkTime does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
