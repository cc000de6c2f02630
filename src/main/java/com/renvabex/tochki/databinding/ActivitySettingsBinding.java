/*
 * Binds a layout holding a toolbar and a recycler view to typed public fields. Either inflate
 * overload inflates the layout and hands its root to bind, which finds each required child by id
 * and fails on the first one absent; the resulting object keeps the root for getRoot.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar abSettings;

  @NonNull
  public final RecyclerView rvSettingsList;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Toolbar abSettings,
      @NonNull RecyclerView rvSettingsList) {
    this.rootView = rootView;
    this.abSettings = abSettings;
    this.rvSettingsList = rvSettingsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root keeps no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so parent only supplies layout params; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.abSettings;
      Toolbar abSettings = ViewBindings.findChildViewById(rootView, id);
      if (abSettings == null) {
        break missingId;
      }

      id = R.id.rvSettingsList;
      RecyclerView rvSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (rvSettingsList == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, abSettings, rvSettingsList);
    }
    // If abSettings was found but rvSettingsList was not, id still holds R.id.rvSettingsList and
    // its resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
