/*
 * Binds the provider_contacts layout, a LinearLayout root with four ConstraintLayout groups, four
 * ImageViews and four TextViews among its descendants. Both inflate overloads route the inflated
 * layout through bind. bind resolves the twelve children in the order they are declared as fields
 * and throws on the first missing id, so no instance is built with a null field.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

@SuppressWarnings("unused")
public final class ProviderContactsBinding implements ViewBinding {
  /**
   * Stored apart from the children and returned by getRoot; it is the layout's own root, never the
   * parent passed to inflate.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout groupAddress;

  @NonNull
  public final ConstraintLayout groupEmail;

  @NonNull
  public final ConstraintLayout groupPhone;

  @NonNull
  public final ConstraintLayout groupSite;

  @NonNull
  public final ImageView imageAddress;

  @NonNull
  public final ImageView imageEmail;

  @NonNull
  public final ImageView imagePhone;

  @NonNull
  public final ImageView imageSite;

  @NonNull
  public final TextView providerEmail;

  @NonNull
  public final TextView providerPhone;

  @NonNull
  public final TextView providerWebSite;

  @NonNull
  public final TextView tvProviderInfo;

  /**
   * Private, so instances come only from bind, after each argument has been checked non-null.
   */
  private ProviderContactsBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout groupAddress, @NonNull ConstraintLayout groupEmail,
      @NonNull ConstraintLayout groupPhone, @NonNull ConstraintLayout groupSite,
      @NonNull ImageView imageAddress, @NonNull ImageView imageEmail,
      @NonNull ImageView imagePhone, @NonNull ImageView imageSite,
      @NonNull TextView providerEmail, @NonNull TextView providerPhone,
      @NonNull TextView providerWebSite, @NonNull TextView tvProviderInfo) {
    this.rootView = rootView;
    this.groupAddress = groupAddress;
    this.groupEmail = groupEmail;
    this.groupPhone = groupPhone;
    this.groupSite = groupSite;
    this.imageAddress = imageAddress;
    this.imageEmail = imageEmail;
    this.imagePhone = imagePhone;
    this.imageSite = imageSite;
    this.providerEmail = providerEmail;
    this.providerPhone = providerPhone;
    this.providerWebSite = providerWebSite;
    this.tvProviderInfo = tvProviderInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProviderContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProviderContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches by itself; adding manually when attachToParent is true keeps
    // root as the layout root, and requires a non-null parent.
    View root = inflater.inflate(R.layout.provider_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProviderContactsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // findChildViewById searches the descendants of rootView, so the root's own id is not
      // matched here.
      id = R.id.groupAddress;
      ConstraintLayout groupAddress = ViewBindings.findChildViewById(rootView, id);
      if (groupAddress == null) {
        break missingId;
      }

      id = R.id.groupEmail;
      ConstraintLayout groupEmail = ViewBindings.findChildViewById(rootView, id);
      if (groupEmail == null) {
        break missingId;
      }

      id = R.id.groupPhone;
      ConstraintLayout groupPhone = ViewBindings.findChildViewById(rootView, id);
      if (groupPhone == null) {
        break missingId;
      }

      id = R.id.groupSite;
      ConstraintLayout groupSite = ViewBindings.findChildViewById(rootView, id);
      if (groupSite == null) {
        break missingId;
      }

      // Images are checked only after all four groups are found; with groupSite absent, none of
      // the image lookups run.
      id = R.id.imageAddress;
      ImageView imageAddress = ViewBindings.findChildViewById(rootView, id);
      if (imageAddress == null) {
        break missingId;
      }

      id = R.id.imageEmail;
      ImageView imageEmail = ViewBindings.findChildViewById(rootView, id);
      if (imageEmail == null) {
        break missingId;
      }

      id = R.id.imagePhone;
      ImageView imagePhone = ViewBindings.findChildViewById(rootView, id);
      if (imagePhone == null) {
        break missingId;
      }

      id = R.id.imageSite;
      ImageView imageSite = ViewBindings.findChildViewById(rootView, id);
      if (imageSite == null) {
        break missingId;
      }

      // The contact text views come next; if providerPhone and tvProviderInfo are both absent,
      // only providerPhone is reported.
      id = R.id.providerEmail;
      TextView providerEmail = ViewBindings.findChildViewById(rootView, id);
      if (providerEmail == null) {
        break missingId;
      }

      id = R.id.providerPhone;
      TextView providerPhone = ViewBindings.findChildViewById(rootView, id);
      if (providerPhone == null) {
        break missingId;
      }

      id = R.id.providerWebSite;
      TextView providerWebSite = ViewBindings.findChildViewById(rootView, id);
      if (providerWebSite == null) {
        break missingId;
      }

      // tvProviderInfo is the last lookup, so it is reported only when all eleven earlier views
      // exist.
      id = R.id.tvProviderInfo;
      TextView tvProviderInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderInfo == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; another root type throws
      // ClassCastException even when every child was found.
      return new ProviderContactsBinding((LinearLayout) rootView, groupAddress, groupEmail,
          groupPhone, groupSite, imageAddress, imageEmail, imagePhone, imageSite, providerEmail,
          providerPhone, providerWebSite, tvProviderInfo);
    }
    // getResourceName gives the full package:type/entry form, e.g. com.renvabex.tochki:id/groupSite
    // when that group is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
