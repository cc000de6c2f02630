/*
 * Binds a layout holding a toolbar and a frame container to typed public fields. Either inflate
 * overload inflates the layout and passes its root to bind. bind checks the toolbar first, then
 * the container, and throws on the first one it cannot find, naming that id; otherwise it builds
 * the instance that getRoot and the fields expose.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivitySettingsPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar abSettingsPage;

  @NonNull
  public final FrameLayout fragmentPrefContainer;

  private ActivitySettingsPageBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar abSettingsPage, @NonNull FrameLayout fragmentPrefContainer) {
    this.rootView = rootView;
    this.abSettingsPage = abSettingsPage;
    this.fragmentPrefContainer = fragmentPrefContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so nothing is attached and the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets parent supply layout params only; addView below attaches
    // it, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsPageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.abSettingsPage;
      Toolbar abSettingsPage = ViewBindings.findChildViewById(rootView, id);
      if (abSettingsPage == null) {
        break missingId;
      }

      // The id uses the underscored resource name, while the field that receives the view uses
      // camel case.
      id = R.id.fragment_pref_container;
      FrameLayout fragmentPrefContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPrefContainer == null) {
        break missingId;
      }

      // Requires the layout's top element to be a LinearLayout; otherwise the cast throws a
      // ClassCastException.
      return new ActivitySettingsPageBinding((LinearLayout) rootView, abSettingsPage,
          fragmentPrefContainer);
    }
    // Reached only through a break, with id holding the first lookup that failed, e.g.
    // R.id.fragment_pref_container when only the toolbar exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
