/*
 * Holds references to the root and the four children of the inflated schedule_day_item layout, so
 * callers reach them without further id lookups. Both inflate overloads create the layout and pass
 * its root to bind. bind finds each child in a fixed order and fails on the first one that is
 * absent. Only then does the private constructor store the root and the children, and getRoot
 * returns the root for adding to a hierarchy.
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

public final class ScheduleDayItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the inflated root to ConstraintLayout, so a layout
   * with another root type throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivToday;

  @NonNull
  public final TextView tvScheduleDayName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final View vLine;

  private ScheduleDayItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivToday,
      @NonNull TextView tvScheduleDayName, @NonNull TextView tvTime, @NonNull View vLine) {
    this.rootView = rootView;
    this.ivToday = ivToday;
    this.tvScheduleDayName = tvScheduleDayName;
    this.tvTime = tvTime;
    this.vLine = vLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleDayItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScheduleDayItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than parent, which bind
    // needs; parent only supplies layout params here. A true attachToParent with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.schedule_day_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScheduleDayItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.ivToday;
      ImageView ivToday = ViewBindings.findChildViewById(rootView, id);
      if (ivToday == null) {
        break missingId;
      }

      id = R.id.tvScheduleDayName;
      TextView tvScheduleDayName = ViewBindings.findChildViewById(rootView, id);
      if (tvScheduleDayName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.vLine;
      View vLine = ViewBindings.findChildViewById(rootView, id);
      if (vLine == null) {
        break missingId;
      }

      return new ScheduleDayItemBinding((ConstraintLayout) rootView, ivToday, tvScheduleDayName,
          tvTime, vLine);
    }
    // Reached only by a break, with id left at the first failed lookup; getResourceName renders it
    // as package:type/entry, e.g. com.renvabex.tochki:id/tvTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
