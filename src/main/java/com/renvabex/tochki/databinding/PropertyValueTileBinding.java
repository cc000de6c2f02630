/*
 * Declares the data-binding class for property_value_tile, with typed fields for the tile's root
 * ConstraintLayout and its four children. Its static inflate and bind methods all funnel into the
 * inherited inflateInternal or bind helpers with this layout's id. Where the caller gives no
 * binding component, they supply the default one. The PropertyValueTileBindingImpl subclass
 * supplies the field values and the binding logic.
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
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;

@SuppressWarnings("unused")
public abstract class PropertyValueTileBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final ConstraintLayout propertyTile;

  @NonNull
  public final View topLine;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvValue;

  /**
   * _localFieldCount tells the base class how many observable fields to track; the Impl subclass
   * passes 0.
   */
  protected PropertyValueTileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, ConstraintLayout propertyTile, View topLine, TextView tvTitle,
      TextView tvValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.propertyTile = propertyTile;
    this.topLine = topLine;
    this.tvTitle = tvTitle;
    this.tvValue = tvValue;
  }

  @NonNull
  public static PropertyValueTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PropertyValueTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object _bindingComponent) {
    // Both deprecated overloads pass the layout id to the inherited inflateInternal, which
    // inflates it and produces the matching binding.
    return inflateInternal(inflater, R.layout.property_value_tile, parent, attachToParent, _bindingComponent);
  }

  @NonNull
  public static PropertyValueTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PropertyValueTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object _bindingComponent) {
    // A fixed null parent and a false attach flag mean the returned root is not attached to any
    // hierarchy.
    return inflateInternal(inflater, R.layout.property_value_tile, null, false, _bindingComponent);
  }

  @NonNull
  public static PropertyValueTileBinding bind(@NonNull View rootView) {
    return bind(rootView, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PropertyValueTileBinding bind(@NonNull View rootView,
      @Nullable Object _bindingComponent) {
    // The inherited bind finds the binding for this layout id on an already inflated view; the
    // cast assumes that view was inflated from property_value_tile.
    return (PropertyValueTileBinding)bind(_bindingComponent, rootView, R.layout.property_value_tile);
  }
}
