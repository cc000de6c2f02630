/*
 * Declares the info tile's typed view fields, its single vendor variable and the factory methods
 * that create or attach a binding. The inflate and bind overloads without a component pass
 * DataBindingUtil's default component to the deprecated overloads. Those inflate or bind the fixed
 * layout and return the concrete binding as this abstract type. The concrete class implements
 * setVendor to store mVendor and schedule a rebind, and getVendor just returns that stored value.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;
import com.renvabex.tochki.entities.vendors.VendorInfoUIModel;

public abstract class VendorCardInfoTileBinding extends ViewDataBinding {

    /**
     * A ConstraintLayout Flow helper, which arranges the views it references rather than holding
     * children of its own.
     */
    @NonNull
    public final Flow contactPhones;

    @NonNull
    public final TextView email;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView textValue;

    @NonNull
    public final TextView titleValue;

    @NonNull
    public final View topLine;

    @NonNull
    public final ConstraintLayout vendorInfoListTile;

    @Bindable
    protected VendorInfoUIModel mVendor;

    /**
     * _localFieldCount goes to the base class as the number of observed fields. The views are
     * stored in the order the caller supplies them.
     */
    protected VendorCardInfoTileBinding(Object _bindingComponent, View _root, int _localFieldCount,
        Flow contactPhones, TextView email, ImageView icon, TextView textValue, TextView titleValue,
        View topLine, ConstraintLayout vendorInfoListTile) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contactPhones = contactPhones;
        this.email = email;
        this.icon = icon;
        this.textValue = textValue;
        this.titleValue = titleValue;
        this.topLine = topLine;
        this.vendorInfoListTile = vendorInfoListTile;
    }

    /**
     * In the shown implementation, a null vendor on the next bind leaves the texts null, clears
     * the icon and hides the email and subtitle views.
     */
    public abstract void setVendor(@Nullable VendorInfoUIModel vendor);

    @Nullable
    public VendorInfoUIModel getVendor() {
        return mVendor;
    }

    @NonNull
    public static VendorCardInfoTileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default component, which is null unless one was set through
        // DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static VendorCardInfoTileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates vendor_card_info_tile and returns its binding. The concrete
        // class depends on the layout, so it is returned as the abstract type.
        return ViewDataBinding.<VendorCardInfoTileBinding>inflateInternal(inflater, R.layout.vendor_card_info_tile, root, attachToRoot, component);
    }

    @NonNull
    public static VendorCardInfoTileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static VendorCardInfoTileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<VendorCardInfoTileBinding>inflateInternal(inflater, R.layout.vendor_card_info_tile, null, false, component);
    }

    @NonNull
    public static VendorCardInfoTileBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static VendorCardInfoTileBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells data binding which binding class to build for this view. The cast
        // assumes the view came from that layout.
        return (VendorCardInfoTileBinding)bind(component, view, R.layout.vendor_card_info_tile);
    }
}
