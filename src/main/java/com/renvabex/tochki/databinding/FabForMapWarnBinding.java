/*
 * Static entry points for the fab_for_map_warn binding and its vClickable field. All inflate
 * overloads reach ViewDataBinding.inflateInternal with R.layout.fab_for_map_warn, and bind reaches
 * ViewDataBinding.bind with the same id. Where no component is given,
 * DataBindingUtil.getDefaultComponent() is passed.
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
 * Data-binding base for fab_for_map_warn, the warning button shown over the map where its data
 * may be vandalised. The concrete subclass fills vClickable, the view that takes the taps.
 */
public abstract class FabForMapWarnBinding extends ViewDataBinding {
  @NonNull
  public final View vClickable;

  /**
   * The subclass supplies vClickable from slot 1 of its mapped views and 0 as the local field
   * count.
   */
  protected FabForMapWarnBinding(Object _bindingComponent, View _root, int _localFieldCount, View vClickable) {
    super(_bindingComponent, _root, _localFieldCount);
    this.vClickable = vClickable;
  }

  @NonNull
  public static FabForMapWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FabForMapWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot false keeps the view out of root, which then only supplies layout parameters.
    return ViewDataBinding.<FabForMapWarnBinding>inflateInternal(inflater, R.layout.fab_for_map_warn, root, attachToRoot, component);
  }

  @NonNull
  public static FabForMapWarnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FabForMapWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null root and no attach: the caller adds the returned view to a parent.
    return ViewDataBinding.<FabForMapWarnBinding>inflateInternal(inflater, R.layout.fab_for_map_warn, null, false, component);
  }

  public static FabForMapWarnBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FabForMapWarnBinding bind(@NonNull View view, @Nullable Object component) {
    // The view has to be the root of an inflated fab_for_map_warn, because the lookup goes by that
    // layout id before the cast.
    return (FabForMapWarnBinding)bind(component, view, R.layout.fab_for_map_warn);
  }
}
