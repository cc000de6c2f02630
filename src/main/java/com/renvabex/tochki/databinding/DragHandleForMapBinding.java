/*
 * Static entry points for the drag_handle_for_map binding. Each inflate overload ends in
 * ViewDataBinding.inflateInternal with this layout id, and each bind ends in ViewDataBinding.bind
 * with it. The overloads without a component fill in DataBindingUtil.getDefaultComponent().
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
 * Data-binding base for drag_handle_for_map, the handle drawn over the top of the map sheets. Its
 * views carry no ids, so the binding has no view fields; only the root is reachable.
 */
public abstract class DragHandleForMapBinding extends ViewDataBinding {
  /**
   * Only subclasses construct it; the implementation passes 0 as the local field count.
   */
  protected DragHandleForMapBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static DragHandleForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DragHandleForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, a given root only supplies layout parameters; with true, the view
    // is also added to it.
    return ViewDataBinding.<DragHandleForMapBinding>inflateInternal(inflater, R.layout.drag_handle_for_map, root, attachToRoot, component);
  }

  @NonNull
  public static DragHandleForMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DragHandleForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null root and no attach: the returned root has no parent until the caller adds it.
    return ViewDataBinding.<DragHandleForMapBinding>inflateInternal(inflater, R.layout.drag_handle_for_map, null, false, component);
  }

  public static DragHandleForMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DragHandleForMapBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated drag_handle_for_map, because the lookup goes by
    // this layout id and the result is cast to this type.
    return (DragHandleForMapBinding)bind(component, view, R.layout.drag_handle_for_map);
  }
}
