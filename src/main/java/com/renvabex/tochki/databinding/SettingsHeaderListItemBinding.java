/*
 * Gives typed access to the settings_header_list_item layout: a RelativeLayout root and five named
 * descendants, among them a second RelativeLayout and a plain View. Both inflate overloads hand
 * the inflated root to bind. bind looks up the five IDs in order and builds the instance only when
 * all are present; otherwise it throws a NullPointerException naming the first missing one.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class SettingsHeaderListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final View line;

  @NonNull
  public final TextView settingsSummary;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final RelativeLayout textContainer;

  /**
   * Reached only from bind, so every view stored here has already been checked non-null.
   */
  private SettingsHeaderListItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView image,
      @NonNull View line, @NonNull TextView settingsSummary, @NonNull TextView settingsTitle,
      @NonNull RelativeLayout textContainer) {
    this.rootView = rootView;
    this.image = image;
    this.line = line;
    this.settingsSummary = settingsSummary;
    this.settingsTitle = settingsTitle;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsHeaderListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsHeaderListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent serves only for layout params; attachment, if asked for, follows as a separate
    // addView, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.settings_header_list_item, parent, false);
    // A true attachToParent with a null parent cannot succeed, since addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsHeaderListItemBinding bind(@NonNull View rootView) {
    // On the first missing child view, leave the block and report its ID.
    int id;
    missingId: {
      // The lookups run in the order image, line, settings_summary, settings_title,
      // text_container; when several are missing, the error names the earliest.
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.settings_summary;
      TextView settingsSummary = ViewBindings.findChildViewById(rootView, id);
      if (settingsSummary == null) {
        break missingId;
      }

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.text_container;
      RelativeLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      // The cast waits until every lookup has passed; a root that is not a RelativeLayout fails
      // here with ClassCastException.
      return new SettingsHeaderListItemBinding((RelativeLayout) rootView, image, line,
          settingsSummary, settingsTitle, textContainer);
    }
    // id still holds the last ID assigned, which is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
