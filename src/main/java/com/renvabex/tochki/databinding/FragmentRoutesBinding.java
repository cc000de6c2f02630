/*
 * Binds the fragment_routes layout, including three included sub-layouts, to typed fields. inflate
 * builds the tree and calls bind, which looks up each required view by id under the root. For
 * inDaySelector, inProvider and inTrackingState, bind hands the found view to that sub-layout's
 * own bind, so those fields hold nested binding objects rather than plain views. The private
 * constructor is called only when every lookup succeeds, and the first missing view ends bind with
 * a NullPointerException naming its id.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvabex.tochki.R;

public final class FragmentRoutesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final CollapsingToolbarLayout collapsingLayout;

  @NonNull
  public final ConstraintLayout groupDailyVisitPlan;

  @NonNull
  public final ConstraintLayout groupShowTrack;

  /**
   * Built by ViewDayPillSelectorBinding.bind from the view found under id inDaySelector, so the
   * included layout's views are reached through this object.
   */
  @NonNull
  public final ViewDayPillSelectorBinding inDaySelector;

  @NonNull
  public final ContentProviderBinding inProvider;

  @NonNull
  public final ScheduleWeekVerticalBinding inTrackingState;

  @NonNull
  public final ImageView ivTrack;

  @NonNull
  public final CoordinatorLayout mainLayout;

  @NonNull
  public final Space spUnderSelectDayGroup;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvDistanceProgress;

  @NonNull
  public final TextView tvTrackComment;

  @NonNull
  public final TextView tvTrackLength;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private: only bind creates instances, once each argument has been found.
   */
  private FragmentRoutesBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull CollapsingToolbarLayout collapsingLayout,
      @NonNull ConstraintLayout groupDailyVisitPlan, @NonNull ConstraintLayout groupShowTrack,
      @NonNull ViewDayPillSelectorBinding inDaySelector, @NonNull ContentProviderBinding inProvider,
      @NonNull ScheduleWeekVerticalBinding inTrackingState, @NonNull ImageView ivTrack,
      @NonNull CoordinatorLayout mainLayout, @NonNull Space spUnderSelectDayGroup,
      @NonNull TextView tvDateTime, @NonNull TextView tvDistanceProgress,
      @NonNull TextView tvTrackComment, @NonNull TextView tvTrackLength,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.collapsingLayout = collapsingLayout;
    this.groupDailyVisitPlan = groupDailyVisitPlan;
    this.groupShowTrack = groupShowTrack;
    this.inDaySelector = inDaySelector;
    this.inProvider = inProvider;
    this.inTrackingState = inTrackingState;
    this.ivTrack = ivTrack;
    this.mainLayout = mainLayout;
    this.spUnderSelectDayGroup = spUnderSelectDayGroup;
    this.tvDateTime = tvDateTime;
    this.tvDistanceProgress = tvDistanceProgress;
    this.tvTrackComment = tvTrackComment;
    this.tvTrackLength = tvTrackLength;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root stays detached and gets no layout params from a
   * container; add getRoot() to a hierarchy separately.
   */
  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here; the parent only supplies layout params, and attaching
    // is left to addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_routes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutesBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    // Lookup order decides which id is reported: if both ivTrack and viewPager are missing, the
    // block breaks at ivTrack and only that name appears in the message.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.collapsingLayout;
      CollapsingToolbarLayout collapsingLayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingLayout == null) {
        break missingId;
      }

      id = R.id.groupDailyVisitPlan;
      ConstraintLayout groupDailyVisitPlan = ViewBindings.findChildViewById(rootView, id);
      if (groupDailyVisitPlan == null) {
        break missingId;
      }

      id = R.id.groupShowTrack;
      ConstraintLayout groupShowTrack = ViewBindings.findChildViewById(rootView, id);
      if (groupShowTrack == null) {
        break missingId;
      }

      id = R.id.inDaySelector;
      View inDaySelector = ViewBindings.findChildViewById(rootView, id);
      if (inDaySelector == null) {
        break missingId;
      }
      // The included layout is bound right after its container is found, before the next id is
      // set; any exception thrown inside ViewDayPillSelectorBinding.bind leaves this method at
      // this call, so the missing-view message at the end is not produced for it.
      ViewDayPillSelectorBinding binding_inDaySelector = ViewDayPillSelectorBinding.bind(inDaySelector);

      id = R.id.inProvider;
      View inProvider = ViewBindings.findChildViewById(rootView, id);
      if (inProvider == null) {
        break missingId;
      }
      // ContentProviderBinding.bind runs only after the inDaySelector binding is built, so the
      // included layouts are bound in the same order they are checked.
      ContentProviderBinding binding_inProvider = ContentProviderBinding.bind(inProvider);

      id = R.id.inTrackingState;
      View inTrackingState = ViewBindings.findChildViewById(rootView, id);
      if (inTrackingState == null) {
        break missingId;
      }
      // Last nested binding; the views after it are plain views looked up the same way.
      ScheduleWeekVerticalBinding binding_inTrackingState = ScheduleWeekVerticalBinding.bind(inTrackingState);

      id = R.id.ivTrack;
      ImageView ivTrack = ViewBindings.findChildViewById(rootView, id);
      if (ivTrack == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      CoordinatorLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.spUnderSelectDayGroup;
      Space spUnderSelectDayGroup = ViewBindings.findChildViewById(rootView, id);
      if (spUnderSelectDayGroup == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.tvDistanceProgress;
      TextView tvDistanceProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceProgress == null) {
        break missingId;
      }

      id = R.id.tvTrackComment;
      TextView tvTrackComment = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackComment == null) {
        break missingId;
      }

      id = R.id.tvTrackLength;
      TextView tvTrackLength = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackLength == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all lookups; a root of another class
      // fails with ClassCastException instead of the missing-view error.
      return new FragmentRoutesBinding((ConstraintLayout) rootView, appbar, collapsingLayout,
          groupDailyVisitPlan, groupShowTrack, binding_inDaySelector, binding_inProvider,
          binding_inTrackingState, ivTrack, mainLayout, spUnderSelectDayGroup, tvDateTime,
          tvDistanceProgress, tvTrackComment, tvTrackLength, viewPager);
    }
    // Reached only through a break, so id holds the first missing id, which is either a plain view
    // or the container of an included layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
