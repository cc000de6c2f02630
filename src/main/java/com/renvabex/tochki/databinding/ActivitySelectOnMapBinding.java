/*
 * Binds the views of one layout (a map view, a toolbar, a hint text, a title container and two
 * included sub-layouts) to typed public fields. Both inflate overloads end in bind, which looks up
 * each required child by id in a fixed order, wraps the two included sub-layouts in their own
 * binding objects, and passes everything to the private constructor.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

import org.osmdroid.views.MapView;

public final class ActivitySelectOnMapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clTitleTask;

  /**
   * Holds a binding object for an included layout rather than a plain view, so that layout's
   * children are reached through this object.
   */
  @NonNull
  public final FabForMapWarnBinding inFabWarn;

  @NonNull
  public final ViewFooterWithButtonsBinding inFooter;

  @NonNull
  public final MapView osmMap;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvHint;

  private ActivitySelectOnMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTitleTask, @NonNull FabForMapWarnBinding inFabWarn,
      @NonNull ViewFooterWithButtonsBinding inFooter, @NonNull MapView osmMap,
      @NonNull Toolbar toolbar, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.clTitleTask = clTitleTask;
    this.inFabWarn = inFabWarn;
    this.inFooter = inFooter;
    this.osmMap = osmMap;
    this.toolbar = toolbar;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectOnMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectOnMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, so parent only supplies layout params and the addView
    // below does any attaching; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_select_on_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectOnMapBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.clTitleTask;
      ConstraintLayout clTitleTask = ViewBindings.findChildViewById(rootView, id);
      if (clTitleTask == null) {
        break missingId;
      }

      id = R.id.inFabWarn;
      View inFabWarn = ViewBindings.findChildViewById(rootView, id);
      if (inFabWarn == null) {
        break missingId;
      }
      // The included layout's own bind runs here and throws the same way if one of its children is
      // absent, before any later id is checked.
      FabForMapWarnBinding binding_inFabWarn = FabForMapWarnBinding.bind(inFabWarn);

      id = R.id.inFooter;
      View inFooter = ViewBindings.findChildViewById(rootView, id);
      if (inFooter == null) {
        break missingId;
      }
      ViewFooterWithButtonsBinding binding_inFooter = ViewFooterWithButtonsBinding.bind(inFooter);

      id = R.id.osmMap;
      MapView osmMap = ViewBindings.findChildViewById(rootView, id);
      if (osmMap == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other root type
      // fails with a ClassCastException.
      return new ActivitySelectOnMapBinding((ConstraintLayout) rootView, clTitleTask,
          binding_inFabWarn, binding_inFooter, osmMap, toolbar, tvHint);
    }
    // id still holds the last id tried: if clTitleTask and inFabWarn were found but inFooter was
    // not, the message names the inFooter resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
