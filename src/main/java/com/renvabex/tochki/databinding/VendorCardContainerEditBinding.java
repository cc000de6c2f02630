/*
 * Holds typed references to the views of the vendor edit-card layout, so callers reach them
 * without lookups. Each inflate overload inflates the layout and passes it to bind. bind looks up
 * each required view by id in a fixed order and throws on the first one that is absent. The
 * included footer is found as a plain view and wrapped in its own binding before construction. The
 * private constructor means instances are built only through bind.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvabex.tochki.R;

public final class VendorCardContainerEditBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to ConstraintLayout, so the layout root must be
   * one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clCoordinates;

  @NonNull
  public final LinearLayout editVendorContainer;

  @NonNull
  public final TextInputEditText etName;

  /**
   * A nested binding, not a view. Its own getRoot gives the footer view.
   */
  @NonNull
  public final ViewFooterWithButtonsBinding inFooter;

  @NonNull
  public final TextInputLayout tfAddress;

  @NonNull
  public final TextInputLayout tfDescription;

  @NonNull
  public final TextInputLayout tfName;

  @NonNull
  public final TextInputLayout tfPhone;

  @NonNull
  public final TextView tvClassificationTitle;

  @NonNull
  public final TextView tvEditCoordinates;

  @NonNull
  public final TextView tvErrorGetCoordinates;

  @NonNull
  public final TextView tvShowCoordinates;

  @NonNull
  public final LinearLayout vendorClassificationList;

  @NonNull
  public final LinearLayout vendorInfoList;

  /**
   * Only stores the references. All lookups and null checks happen in bind.
   */
  private VendorCardContainerEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clCoordinates, @NonNull LinearLayout editVendorContainer,
      @NonNull TextInputEditText etName, @NonNull ViewFooterWithButtonsBinding inFooter,
      @NonNull TextInputLayout tfAddress, @NonNull TextInputLayout tfDescription,
      @NonNull TextInputLayout tfName, @NonNull TextInputLayout tfPhone,
      @NonNull TextView tvClassificationTitle, @NonNull TextView tvEditCoordinates,
      @NonNull TextView tvErrorGetCoordinates, @NonNull TextView tvShowCoordinates,
      @NonNull LinearLayout vendorClassificationList, @NonNull LinearLayout vendorInfoList) {
    this.rootView = rootView;
    this.clCoordinates = clCoordinates;
    this.editVendorContainer = editVendorContainer;
    this.etName = etName;
    this.inFooter = inFooter;
    this.tfAddress = tfAddress;
    this.tfDescription = tfDescription;
    this.tfName = tfName;
    this.tfPhone = tfPhone;
    this.tvClassificationTitle = tvClassificationTitle;
    this.tvEditCoordinates = tvEditCoordinates;
    this.tvErrorGetCoordinates = tvErrorGetCoordinates;
    this.tvShowCoordinates = tvShowCoordinates;
    this.vendorClassificationList = vendorClassificationList;
    this.vendorInfoList = vendorInfoList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VendorCardContainerEditBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's XML layout parameters are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VendorCardContainerEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent serves only to resolve layout parameters
    // and the root is added by hand below. If attachToParent is true and parent is null, addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.vendor_card_container_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VendorCardContainerEditBinding bind(@NonNull View rootView) {
    // Holds the id currently being checked, so after a break it names the missing view in the
    // message.
    int id;
    // The labeled block ends either by returning a complete binding or by breaking on the first
    // missing view. Falling out of it always reaches the throw.
    missingId: {
      // Lookups run in this fixed order. If several views are absent, only the first is reported.
      id = R.id.clCoordinates;
      ConstraintLayout clCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (clCoordinates == null) {
        break missingId;
      }

      id = R.id.edit_vendor_container;
      LinearLayout editVendorContainer = ViewBindings.findChildViewById(rootView, id);
      if (editVendorContainer == null) {
        break missingId;
      }

      id = R.id.et_name;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.inFooter;
      // The footer comes from an included layout, so it is found as a generic View. It is wrapped
      // right away, so inFooter holds the footer binding rather than the view.
      View inFooter = ViewBindings.findChildViewById(rootView, id);
      if (inFooter == null) {
        break missingId;
      }
      ViewFooterWithButtonsBinding binding_inFooter = ViewFooterWithButtonsBinding.bind(inFooter);

      id = R.id.tf_address;
      TextInputLayout tfAddress = ViewBindings.findChildViewById(rootView, id);
      if (tfAddress == null) {
        break missingId;
      }

      id = R.id.tf_description;
      TextInputLayout tfDescription = ViewBindings.findChildViewById(rootView, id);
      if (tfDescription == null) {
        break missingId;
      }

      id = R.id.tf_name;
      TextInputLayout tfName = ViewBindings.findChildViewById(rootView, id);
      if (tfName == null) {
        break missingId;
      }

      id = R.id.tf_phone;
      TextInputLayout tfPhone = ViewBindings.findChildViewById(rootView, id);
      if (tfPhone == null) {
        break missingId;
      }

      id = R.id.tv_classification_title;
      TextView tvClassificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClassificationTitle == null) {
        break missingId;
      }

      id = R.id.tvEditCoordinates;
      TextView tvEditCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvEditCoordinates == null) {
        break missingId;
      }

      id = R.id.tvErrorGetCoordinates;
      TextView tvErrorGetCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorGetCoordinates == null) {
        break missingId;
      }

      id = R.id.tvShowCoordinates;
      TextView tvShowCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvShowCoordinates == null) {
        break missingId;
      }

      id = R.id.vendor_classification_list;
      LinearLayout vendorClassificationList = ViewBindings.findChildViewById(rootView, id);
      if (vendorClassificationList == null) {
        break missingId;
      }

      id = R.id.vendor_info_list;
      LinearLayout vendorInfoList = ViewBindings.findChildViewById(rootView, id);
      if (vendorInfoList == null) {
        break missingId;
      }

      // The root cast is not checked against the layout. A root of another type throws
      // ClassCastException here.
      return new VendorCardContainerEditBinding((ConstraintLayout) rootView, clCoordinates,
          editVendorContainer, etName, binding_inFooter, tfAddress, tfDescription, tfName, tfPhone,
          tvClassificationTitle, tvEditCoordinates, tvErrorGetCoordinates, tvShowCoordinates,
          vendorClassificationList, vendorInfoList);
    }
    // getResourceName turns the numeric id into its package:type/name form. For example, a missing
    // et_name is reported by that name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
