/*
 * Holds references to the root and twenty-six named views of the inflated schedule_week_horizontal
 * layout, so callers reach them without further id lookups. Both inflate overloads create the
 * layout and pass its root to bind. bind resolves twenty-five of the views by id in declaration
 * order and takes the remaining one, groupScheduleHorizontal, from the root itself. A missing view
 * aborts with an exception naming it. Only a complete set reaches the private constructor, so
 * every public field is non-null once a binding exists.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ScheduleWeekHorizontalBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the inflated root to LinearLayout, so a layout whose
   * root is another type throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * day0 through day6 and time0 through time6 are seven numbered TextView pairs. bind looks up
   * every day before any time, so a layout missing both a day and a time reports the day.
   */
  @NonNull
  public final TextView day0;

  @NonNull
  public final TextView day1;

  @NonNull
  public final TextView day2;

  @NonNull
  public final TextView day3;

  @NonNull
  public final TextView day4;

  @NonNull
  public final TextView day5;

  @NonNull
  public final TextView day6;

  @NonNull
  public final ConstraintLayout groupSchedule;

  /**
   * The same object as rootView: bind assigns it from the root instead of searching, so it can
   * never be the view reported as missing.
   */
  @NonNull
  public final LinearLayout groupScheduleHorizontal;

  @NonNull
  public final ConstraintLayout groupWorkTime;

  @NonNull
  public final ImageView imageDayMarker;

  @NonNull
  public final ImageView imageExpandSchedule;

  @NonNull
  public final ImageView imageWorkTime;

  @NonNull
  public final TextView scheduleComment;

  @NonNull
  public final ConstraintLayout scheduleTable;

  @NonNull
  public final HorizontalScrollView scheduleTableRoot;

  @NonNull
  public final Space spaceDaysStart;

  @NonNull
  public final Space spaceUnderDays;

  @NonNull
  public final TextView time0;

  @NonNull
  public final TextView time1;

  @NonNull
  public final TextView time2;

  @NonNull
  public final TextView time3;

  @NonNull
  public final TextView time4;

  @NonNull
  public final TextView time5;

  @NonNull
  public final TextView time6;

  @NonNull
  public final TextView tvWorkTime;

  /**
   * Called only from bind after all lookups succeeded. The argument order there must match this
   * parameter list exactly, since many parameters share the type TextView and a swap would still
   * compile.
   */
  private ScheduleWeekHorizontalBinding(@NonNull LinearLayout rootView, @NonNull TextView day0,
      @NonNull TextView day1, @NonNull TextView day2, @NonNull TextView day3, @NonNull TextView day4,
      @NonNull TextView day5, @NonNull TextView day6, @NonNull ConstraintLayout groupSchedule,
      @NonNull LinearLayout groupScheduleHorizontal, @NonNull ConstraintLayout groupWorkTime,
      @NonNull ImageView imageDayMarker, @NonNull ImageView imageExpandSchedule,
      @NonNull ImageView imageWorkTime, @NonNull TextView scheduleComment,
      @NonNull ConstraintLayout scheduleTable, @NonNull HorizontalScrollView scheduleTableRoot,
      @NonNull Space spaceDaysStart, @NonNull Space spaceUnderDays, @NonNull TextView time0,
      @NonNull TextView time1, @NonNull TextView time2, @NonNull TextView time3,
      @NonNull TextView time4, @NonNull TextView time5, @NonNull TextView time6,
      @NonNull TextView tvWorkTime) {
    this.rootView = rootView;
    this.day0 = day0;
    this.day1 = day1;
    this.day2 = day2;
    this.day3 = day3;
    this.day4 = day4;
    this.day5 = day5;
    this.day6 = day6;
    this.groupSchedule = groupSchedule;
    this.groupScheduleHorizontal = groupScheduleHorizontal;
    this.groupWorkTime = groupWorkTime;
    this.imageDayMarker = imageDayMarker;
    this.imageExpandSchedule = imageExpandSchedule;
    this.imageWorkTime = imageWorkTime;
    this.scheduleComment = scheduleComment;
    this.scheduleTable = scheduleTable;
    this.scheduleTableRoot = scheduleTableRoot;
    this.spaceDaysStart = spaceDaysStart;
    this.spaceUnderDays = spaceUnderDays;
    this.time0 = time0;
    this.time1 = time1;
    this.time2 = time2;
    this.time3 = time3;
    this.time4 = time4;
    this.time5 = time5;
    this.time6 = time6;
    this.tvWorkTime = tvWorkTime;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use layout methods
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleWeekHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to resolve against, and the
    // view comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScheduleWeekHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so it returns the layout root itself, which bind needs;
    // attaching is then done by hand. A true attachToParent with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.schedule_week_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first absent view, leaving the later ones unchecked. For example, if the layout
   * lacks scheduleComment, the lookups from day0 through imageWorkTime succeed, id is left at
   * R.id.scheduleComment, and the break skips straight to the throw.
   */
  @NonNull
  public static ScheduleWeekHorizontalBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.day0;
      // findChildViewById searches rootView's children and their descendants, returning null when
      // none has this id. The result is cast to TextView on assignment, so a view of another class
      // under this id throws ClassCastException here.
      TextView day0 = ViewBindings.findChildViewById(rootView, id);
      if (day0 == null) {
        break missingId;
      }

      id = R.id.day1;
      TextView day1 = ViewBindings.findChildViewById(rootView, id);
      if (day1 == null) {
        break missingId;
      }

      id = R.id.day2;
      TextView day2 = ViewBindings.findChildViewById(rootView, id);
      if (day2 == null) {
        break missingId;
      }

      id = R.id.day3;
      TextView day3 = ViewBindings.findChildViewById(rootView, id);
      if (day3 == null) {
        break missingId;
      }

      id = R.id.day4;
      TextView day4 = ViewBindings.findChildViewById(rootView, id);
      if (day4 == null) {
        break missingId;
      }

      id = R.id.day5;
      TextView day5 = ViewBindings.findChildViewById(rootView, id);
      if (day5 == null) {
        break missingId;
      }

      id = R.id.day6;
      TextView day6 = ViewBindings.findChildViewById(rootView, id);
      if (day6 == null) {
        break missingId;
      }

      id = R.id.groupSchedule;
      ConstraintLayout groupSchedule = ViewBindings.findChildViewById(rootView, id);
      if (groupSchedule == null) {
        break missingId;
      }

      // The root itself is this group, so it is cast rather than searched. id is not updated here
      // because this step has no break.
      LinearLayout groupScheduleHorizontal = (LinearLayout) rootView;

      id = R.id.groupWorkTime;
      ConstraintLayout groupWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (groupWorkTime == null) {
        break missingId;
      }

      id = R.id.imageDayMarker;
      ImageView imageDayMarker = ViewBindings.findChildViewById(rootView, id);
      if (imageDayMarker == null) {
        break missingId;
      }

      id = R.id.imageExpandSchedule;
      ImageView imageExpandSchedule = ViewBindings.findChildViewById(rootView, id);
      if (imageExpandSchedule == null) {
        break missingId;
      }

      id = R.id.imageWorkTime;
      ImageView imageWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (imageWorkTime == null) {
        break missingId;
      }

      id = R.id.scheduleComment;
      TextView scheduleComment = ViewBindings.findChildViewById(rootView, id);
      if (scheduleComment == null) {
        break missingId;
      }

      id = R.id.scheduleTable;
      ConstraintLayout scheduleTable = ViewBindings.findChildViewById(rootView, id);
      if (scheduleTable == null) {
        break missingId;
      }

      id = R.id.scheduleTableRoot;
      HorizontalScrollView scheduleTableRoot = ViewBindings.findChildViewById(rootView, id);
      if (scheduleTableRoot == null) {
        break missingId;
      }

      id = R.id.spaceDaysStart;
      Space spaceDaysStart = ViewBindings.findChildViewById(rootView, id);
      if (spaceDaysStart == null) {
        break missingId;
      }

      id = R.id.spaceUnderDays;
      Space spaceUnderDays = ViewBindings.findChildViewById(rootView, id);
      if (spaceUnderDays == null) {
        break missingId;
      }

      id = R.id.time0;
      TextView time0 = ViewBindings.findChildViewById(rootView, id);
      if (time0 == null) {
        break missingId;
      }

      id = R.id.time1;
      TextView time1 = ViewBindings.findChildViewById(rootView, id);
      if (time1 == null) {
        break missingId;
      }

      id = R.id.time2;
      TextView time2 = ViewBindings.findChildViewById(rootView, id);
      if (time2 == null) {
        break missingId;
      }

      id = R.id.time3;
      TextView time3 = ViewBindings.findChildViewById(rootView, id);
      if (time3 == null) {
        break missingId;
      }

      id = R.id.time4;
      TextView time4 = ViewBindings.findChildViewById(rootView, id);
      if (time4 == null) {
        break missingId;
      }

      id = R.id.time5;
      TextView time5 = ViewBindings.findChildViewById(rootView, id);
      if (time5 == null) {
        break missingId;
      }

      id = R.id.time6;
      TextView time6 = ViewBindings.findChildViewById(rootView, id);
      if (time6 == null) {
        break missingId;
      }

      id = R.id.tvWorkTime;
      TextView tvWorkTime = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkTime == null) {
        break missingId;
      }

      // rootView is passed twice in effect: once as the root and once, through
      // groupScheduleHorizontal, as a named group.
      return new ScheduleWeekHorizontalBinding((LinearLayout) rootView, day0, day1, day2, day3,
          day4, day5, day6, groupSchedule, groupScheduleHorizontal, groupWorkTime, imageDayMarker,
          imageExpandSchedule, imageWorkTime, scheduleComment, scheduleTable, scheduleTableRoot,
          spaceDaysStart, spaceUnderDays, time0, time1, time2, time3, time4, time5, time6,
          tvWorkTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding is never handed out with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
