/*
 * Declares the fields and factory methods of a data-binding class for the bt_context_for_map
 * layout, holding an ImageView, the root ConstraintLayout and a plain View. Every inflate overload
 * funnels into ViewDataBinding.inflateInternal with that layout ID. Every bind overload hands the
 * view and layout ID to ViewDataBinding's static bind. BtContextForMapBindingImpl extends this
 * class and supplies the constructor arguments and the dirty-flag handling.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;

public abstract class BtContextForMapBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivRoute;

  @NonNull
  public final ConstraintLayout propertyTile;

  @NonNull
  public final View vClickable;

  /**
   * _localFieldCount is passed straight to ViewDataBinding; the subclass passes 0, and its
   * onFieldChange always returns false.
   */
  protected BtContextForMapBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivRoute, ConstraintLayout propertyTile, View vClickable) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivRoute = ivRoute;
    this.propertyTile = propertyTile;
    this.vClickable = vClickable;
  }

  @NonNull
  public static BtContextForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil.getDefaultComponent() as the component so callers need not pass
    // one; the work is done by the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BtContextForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BtContextForMapBinding>inflateInternal(inflater, R.layout.bt_context_for_map, root, attachToRoot, component);
  }

  @NonNull
  public static BtContextForMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BtContextForMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BtContextForMapBinding>inflateInternal(inflater, R.layout.bt_context_for_map, null, false, component);
  }

  public static BtContextForMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BtContextForMapBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the binding created for this layout ID being a BtContextForMapBinding.
    return (BtContextForMapBinding)bind(component, view, R.layout.bt_context_for_map);
  }
}
