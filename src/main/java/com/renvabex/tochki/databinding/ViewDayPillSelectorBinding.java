/*
 * Wraps the view_day_pill_selector layout. Its LinearLayout root also serves as llSelectDayGroup,
 * and its two buttons and one text view are found by id. inflate builds the tree and calls bind.
 * bind fills a local for each child and calls the private constructor only once every lookup
 * succeeds; otherwise it throws, naming the id that was missing.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ViewDayPillSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btDayNext;

  @NonNull
  public final ImageButton btDayPrev;

  @NonNull
  public final LinearLayout llSelectDayGroup;

  @NonNull
  public final TextView tvSelectedDay;

  private ViewDayPillSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btDayNext, @NonNull ImageButton btDayPrev,
      @NonNull LinearLayout llSelectDayGroup, @NonNull TextView tvSelectedDay) {
    this.rootView = rootView;
    this.btDayNext = btDayNext;
    this.btDayPrev = btDayPrev;
    this.llSelectDayGroup = llSelectDayGroup;
    this.tvSelectedDay = tvSelectedDay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDayPillSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout_* attributes yield no LayoutParams, and the view is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDayPillSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater hand back the layout root while still letting a non-null parent
    // supply LayoutParams. attachToParent set to true needs that parent for the addView below.
    View root = inflater.inflate(R.layout.view_day_pill_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDayPillSelectorBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // Buttons are checked before the root cast. A tree lacking btDayNext therefore throws the
      // missing-view error even if its root is not a LinearLayout.
      id = R.id.btDayNext;
      ImageButton btDayNext = ViewBindings.findChildViewById(rootView, id);
      if (btDayNext == null) {
        break missingId;
      }

      id = R.id.btDayPrev;
      ImageButton btDayPrev = ViewBindings.findChildViewById(rootView, id);
      if (btDayPrev == null) {
        break missingId;
      }

      // llSelectDayGroup is the root itself rather than a looked-up child, so this is where a
      // non-LinearLayout root fails, with ClassCastException.
      LinearLayout llSelectDayGroup = (LinearLayout) rootView;

      id = R.id.tvSelectedDay;
      TextView tvSelectedDay = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedDay == null) {
        break missingId;
      }

      return new ViewDayPillSelectorBinding((LinearLayout) rootView, btDayNext, btDayPrev,
          llSelectDayGroup, tvSelectedDay);
    }
    // For example, a missing tvSelectedDay leaves id equal to R.id.tvSelectedDay, whose resource
    // name ends in id/tvSelectedDay.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
