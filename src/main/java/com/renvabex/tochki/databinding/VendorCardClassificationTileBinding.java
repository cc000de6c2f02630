/*
 * Declares typed fields for the vendor_card_classification_tile layout on top of ViewDataBinding
 * from the data binding library. The class is abstract, so its factories do not construct it: they
 * ask ViewDataBinding to inflate or bind that layout and cast the result to this type. Overloads
 * without a component argument pass DataBindingUtil.getDefaultComponent() to the deprecated
 * overloads that take one explicitly.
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

public abstract class VendorCardClassificationTileBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView titleValue;

  @NonNull
  public final View topLine;

  @NonNull
  public final ConstraintLayout vendorClassificationTile;

  /**
   * Passes the component, root and local field count to ViewDataBinding first, then stores the
   * views a subclass supplies.
   */
  protected VendorCardClassificationTileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, TextView textValue, TextView titleValue, View topLine,
      ConstraintLayout vendorClassificationTile) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.textValue = textValue;
    this.titleValue = titleValue;
    this.topLine = topLine;
    this.vendorClassificationTile = vendorClassificationTile;
  }

  @NonNull
  public static VendorCardClassificationTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so that callers who set none still go through the
    // four-argument path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VendorCardClassificationTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaching is left to inflateInternal, which receives attachToRoot unchanged.
    return ViewDataBinding.<VendorCardClassificationTileBinding>inflateInternal(inflater, R.layout.vendor_card_classification_tile, root, attachToRoot, component);
  }

  @NonNull
  public static VendorCardClassificationTileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent argument, this ends in the two-argument overload that inflates detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VendorCardClassificationTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false attach give a detached view, matching inflate(inflater, null, false).
    return ViewDataBinding.<VendorCardClassificationTileBinding>inflateInternal(inflater, R.layout.vendor_card_classification_tile, null, false, component);
  }

  @NonNull
  public static VendorCardClassificationTileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static VendorCardClassificationTileBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Calls ViewDataBinding's static bind with this layout id and casts the result to this type.
    return (VendorCardClassificationTileBinding)bind(component, view, R.layout.vendor_card_classification_tile);
  }
}
