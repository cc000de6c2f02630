/*
 * Binds the fragment_user_profile_bottom_menu layout: inflate builds the tree and hands its root
 * to bind. bind finds line, line_padding, tvMenuCamera and tvMenuGallery by id and then builds the
 * object. The root LinearLayout is stored both as the value of getRoot() and as rootGroup. The
 * first absent view makes bind throw a NullPointerException carrying its resource name.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class FragmentUserProfileBottomMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View line;

  /**
   * Looked up by the id line_padding; the field name drops the underscore.
   */
  @NonNull
  public final View linePadding;

  @NonNull
  public final LinearLayout rootGroup;

  @NonNull
  public final TextView tvMenuCamera;

  @NonNull
  public final TextView tvMenuGallery;

  private FragmentUserProfileBottomMenuBinding(@NonNull LinearLayout rootView, @NonNull View line,
      @NonNull View linePadding, @NonNull LinearLayout rootGroup,
      @NonNull TextView tvMenuCamera, @NonNull TextView tvMenuGallery) {
    this.rootView = rootView;
    this.line = line;
    this.linePadding = linePadding;
    this.rootGroup = rootGroup;
    this.tvMenuCamera = tvMenuCamera;
    this.tvMenuGallery = tvMenuGallery;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserProfileBottomMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserProfileBottomMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag stays false; addView does the attaching, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_user_profile_bottom_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserProfileBottomMenuBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.line_padding;
      View linePadding = ViewBindings.findChildViewById(rootView, id);
      if (linePadding == null) {
        break missingId;
      }

      // The root doubles as rootGroup; if it is not a LinearLayout, this cast throws
      // ClassCastException before the two menu text views are checked.
      LinearLayout rootGroup = (LinearLayout) rootView;

      id = R.id.tvMenuCamera;
      TextView tvMenuCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCamera == null) {
        break missingId;
      }

      id = R.id.tvMenuGallery;
      TextView tvMenuGallery = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuGallery == null) {
        break missingId;
      }

      return new FragmentUserProfileBottomMenuBinding((LinearLayout) rootView, line, linePadding,
          rootGroup, tvMenuCamera, tvMenuGallery);
    }
    // id holds the first missing id in the order line, line_padding, tvMenuCamera, tvMenuGallery.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
