/*
 * Turns the vendors screen layout into an object holding typed references to its toolbar and its
 * fragment container view. Both inflate overloads end in bind, and bind either returns an instance
 * with every reference set or throws, so no field of a built instance is null.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityVendorsBinding implements ViewBinding {
  /**
   * Top view of the inflated tree, returned by getRoot; bind gets it by casting the view it was
   * given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FragmentContainerView vendorsFragmentContainerView;

  private ActivityVendorsBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar toolbar,
      @NonNull FragmentContainerView vendorsFragmentContainerView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.vendorsFragmentContainerView = vendorsFragmentContainerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVendorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVendorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // happens by hand below, so attachToParent true with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_vendors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVendorsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still naming the view it missed; if the toolbar is
    // found but the container is not, id is R.id.vendors_fragment_container_view when the message
    // is built.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vendors_fragment_container_view;
      FragmentContainerView vendorsFragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (vendorsFragmentContainerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new ActivityVendorsBinding((ConstraintLayout) rootView, toolbar,
          vendorsFragmentContainerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
