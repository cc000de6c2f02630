/*
 * Wraps the osm_copyright layout, whose root is itself a single TextView, so the binding exposes
 * no child fields and getRoot returns that TextView.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvabex.tochki.R;

@SuppressWarnings("unused")
public final class OsmCopyrightBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private OsmCopyrightBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static OsmCopyrightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OsmCopyrightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.osm_copyright, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OsmCopyrightBinding bind(@NonNull View rootView) {
    // The check runs despite the NonNull annotation, so a null argument fails at once with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookups are needed; the only requirement is that the view is a TextView, or the
    // cast throws.
    return new OsmCopyrightBinding((TextView) rootView);
  }
}
