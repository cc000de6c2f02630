/*
 * Gives typed, non-null access to the views of the fragment_main_menu layout. Either inflate
 * overload builds the view tree and hands its root to bind. bind looks up each required child by
 * id under that root and passes them to the private constructor only if all are found, and the
 * returned object then just holds those references. A missing child makes bind throw a
 * NullPointerException naming the id, so no instance ever exists with an absent view. The same
 * layout root is exposed twice, as getRoot() and as rootGroup.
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

public final class FragmentMainMenuBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the view it receives to LinearLayout, so this is the very
   * object that was passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAccountAvatar;

  @NonNull
  public final View line;

  @NonNull
  public final View line2;

  @NonNull
  public final View lineUnderSwitches;

  @NonNull
  public final ConstraintLayout navAccount;

  @NonNull
  public final View navAvatar;

  @NonNull
  public final TextView navHelp;

  @NonNull
  public final TextView navMt2;

  @NonNull
  public final TextView navMt3;

  @NonNull
  public final TextView navNotifications;

  @NonNull
  public final TextView navRoutes;

  @NonNull
  public final TextView navSettings;

  @NonNull
  public final TextView navVendors;

  @NonNull
  public final TextView navWebTochkiSv;

  /**
   * Not looked up by id: bind assigns the root view itself here, so rootGroup and getRoot() return
   * one and the same LinearLayout.
   */
  @NonNull
  public final LinearLayout rootGroup;

  @NonNull
  public final TextView tvAccountName;

  /**
   * Private so that instances come only from bind, after each argument has been checked for null.
   */
  private FragmentMainMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAccountAvatar,
      @NonNull View line, @NonNull View line2, @NonNull View lineUnderSwitches,
      @NonNull ConstraintLayout navAccount, @NonNull View navAvatar, @NonNull TextView navHelp,
      @NonNull TextView navMt2, @NonNull TextView navMt3, @NonNull TextView navNotifications,
      @NonNull TextView navRoutes, @NonNull TextView navSettings, @NonNull TextView navVendors,
      @NonNull TextView navWebTochkiSv, @NonNull LinearLayout rootGroup,
      @NonNull TextView tvAccountName) {
    this.rootView = rootView;
    this.ivAccountAvatar = ivAccountAvatar;
    this.line = line;
    this.line2 = line2;
    this.lineUnderSwitches = lineUnderSwitches;
    this.navAccount = navAccount;
    this.navAvatar = navAvatar;
    this.navHelp = navHelp;
    this.navMt2 = navMt2;
    this.navMt3 = navMt3;
    this.navNotifications = navNotifications;
    this.navRoutes = navRoutes;
    this.navSettings = navSettings;
    this.navVendors = navVendors;
    this.navWebTochkiSv = navWebTochkiSv;
    this.rootGroup = rootGroup;
    this.tvAccountName = tvAccountName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left detached and its layout parameters are not built
   * from any container; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false here even when attachToParent is true, so the parent only supplies
    // layout params; attaching is done by addView below, which means a non-null parent is required
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are checked in the fixed order below, and that order decides which id is reported
   * when more than one is missing. For example, if both nav_help and nav_mt2 are absent, the
   * search stops at nav_help with id still holding R.id.nav_help, and only that name appears in
   * the message.
   */
  @NonNull
  public static FragmentMainMenuBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.ivAccountAvatar;
      ImageView ivAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAccountAvatar == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.line2;
      View line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.lineUnderSwitches;
      View lineUnderSwitches = ViewBindings.findChildViewById(rootView, id);
      if (lineUnderSwitches == null) {
        break missingId;
      }

      id = R.id.nav_account;
      ConstraintLayout navAccount = ViewBindings.findChildViewById(rootView, id);
      if (navAccount == null) {
        break missingId;
      }

      id = R.id.nav_avatar;
      View navAvatar = ViewBindings.findChildViewById(rootView, id);
      if (navAvatar == null) {
        break missingId;
      }

      id = R.id.nav_help;
      TextView navHelp = ViewBindings.findChildViewById(rootView, id);
      if (navHelp == null) {
        break missingId;
      }

      id = R.id.nav_mt2;
      TextView navMt2 = ViewBindings.findChildViewById(rootView, id);
      if (navMt2 == null) {
        break missingId;
      }

      id = R.id.nav_mt3;
      TextView navMt3 = ViewBindings.findChildViewById(rootView, id);
      if (navMt3 == null) {
        break missingId;
      }

      id = R.id.nav_notifications;
      TextView navNotifications = ViewBindings.findChildViewById(rootView, id);
      if (navNotifications == null) {
        break missingId;
      }

      id = R.id.nav_routes;
      TextView navRoutes = ViewBindings.findChildViewById(rootView, id);
      if (navRoutes == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      TextView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.nav_vendors;
      TextView navVendors = ViewBindings.findChildViewById(rootView, id);
      if (navVendors == null) {
        break missingId;
      }

      id = R.id.nav_web_tochki_sv;
      TextView navWebTochkiSv = ViewBindings.findChildViewById(rootView, id);
      if (navWebTochkiSv == null) {
        break missingId;
      }

      // The root itself fills rootGroup; this cast, like the one in the return below, throws
      // ClassCastException if the view passed to bind is not a LinearLayout, even when
      // tvAccountName would be missing.
      LinearLayout rootGroup = (LinearLayout) rootView;

      id = R.id.tvAccountName;
      TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountName == null) {
        break missingId;
      }

      return new FragmentMainMenuBinding((LinearLayout) rootView, ivAccountAvatar, line, line2,
          lineUnderSwitches, navAccount, navAvatar, navHelp, navMt2, navMt3, navNotifications,
          navRoutes, navSettings, navVendors, navWebTochkiSv, rootGroup, tvAccountName);
    }
    // Reached only by a break, so id holds the id of the first child found missing;
    // getResourceName turns it into the resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
