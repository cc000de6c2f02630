/*
 * Static entry points for the fab_for_map binding, plus the vClickable field. Every inflate
 * overload reaches ViewDataBinding.inflateInternal with R.layout.fab_for_map, and bind reaches
 * ViewDataBinding.bind with the same id. Overloads without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;

/**
 * Data-binding base for fab_for_map, the round map button that opens the route in another app.
 * The concrete subclass fills vClickable, the view that takes the taps.
 */
public abstract class FabForMapBinding extends ViewDataBinding {
  @NonNull
  public final View vClickable;

  /**
   * vClickable comes from the subclass constructor, which takes it from slot 1 of the mapped
   * views.
   */
  protected FabForMapBinding(Object _bindingComponent, View _root, int _localFieldCount, View vClickable) {
    super(_bindingComponent, _root, _localFieldCount);
    this.vClickable = vClickable;
  }

  @NonNull
  public static FabForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FabForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, a non-null root only supplies layout parameters for the inflated
    // view.
    return ViewDataBinding.<FabForMapBinding>inflateInternal(inflater, R.layout.fab_for_map, root, attachToRoot, component);
  }

  @NonNull
  public static FabForMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FabForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent; the caller must attach the returned root itself.
    return ViewDataBinding.<FabForMapBinding>inflateInternal(inflater, R.layout.fab_for_map, null, false, component);
  }

  public static FabForMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FabForMapBinding bind(@NonNull View view, @Nullable Object component) {
    // The lookup goes by the fab_for_map layout id, so the view must be that layout's root for the
    // cast to hold.
    return (FabForMapBinding)bind(component, view, R.layout.fab_for_map);
  }
}
