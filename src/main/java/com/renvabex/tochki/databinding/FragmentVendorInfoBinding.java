/*
 * Binds the fragment_vendor_info layout, which holds two included sub-layouts. inflate builds the
 * tree and calls bind, which finds the container views with ids edit and watch and passes each to
 * that sub-layout's own bind, storing the resulting nested bindings. If either container is
 * absent, bind throws a NullPointerException naming it, and no instance is made.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class FragmentVendorInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VendorCardContainerEditBinding edit;

  @NonNull
  public final VendorCardContainerWatchBinding watch;

  private FragmentVendorInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull VendorCardContainerEditBinding edit, @NonNull VendorCardContainerWatchBinding watch) {
    this.rootView = rootView;
    this.edit = edit;
    this.watch = watch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVendorInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVendorInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false here; the parent only supplies layout params and addView attaches,
    // so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_vendor_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVendorInfoBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.edit;
      View edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }
      // Bound before watch is looked up; an exception inside this nested bind leaves the method
      // here, so the missing-view message below is not produced.
      VendorCardContainerEditBinding binding_edit = VendorCardContainerEditBinding.bind(edit);

      id = R.id.watch;
      View watch = ViewBindings.findChildViewById(rootView, id);
      if (watch == null) {
        break missingId;
      }
      VendorCardContainerWatchBinding binding_watch = VendorCardContainerWatchBinding.bind(watch);

      return new FragmentVendorInfoBinding((ConstraintLayout) rootView, binding_edit, binding_watch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
