/*
 * Binds the bottom_dialog_replace_vendor layout, a divider, a value text and two menu entries, to
 * typed fields. The two inflate methods create the tree and hand it to bind, which resolves each
 * required child by id and throws with the missing id's resource name if any lookup fails. The
 * private constructor only stores those views, so a returned binding always holds four non-null
 * children.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class BottomDialogReplaceVendorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Kept as a plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView tvMenuChangeVendor;

  @NonNull
  public final TextView tvMenuCopy;

  private BottomDialogReplaceVendorBinding(@NonNull ConstraintLayout rootView, @NonNull View line,
      @NonNull TextView textValue, @NonNull TextView tvMenuChangeVendor,
      @NonNull TextView tvMenuCopy) {
    this.rootView = rootView;
    this.line = line;
    this.textValue = textValue;
    this.tvMenuChangeVendor = tvMenuChangeVendor;
    this.tvMenuCopy = tvMenuCopy;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogReplaceVendorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root stays detached and gets no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogReplaceVendorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, leaving the one attach to the branch below.
    View root = inflater.inflate(R.layout.bottom_dialog_replace_vendor, parent, false);
    // A true flag with a null parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogReplaceVendorBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // The lookups run as line, textValue, tvMenuChangeVendor, tvMenuCopy, and the first missing
    // one ends the search.
    missingId: {
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      id = R.id.tvMenuChangeVendor;
      TextView tvMenuChangeVendor = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuChangeVendor == null) {
        break missingId;
      }

      id = R.id.tvMenuCopy;
      TextView tvMenuCopy = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCopy == null) {
        break missingId;
      }

      // The root passed in must be a ConstraintLayout, otherwise this cast throws.
      return new BottomDialogReplaceVendorBinding((ConstraintLayout) rootView, line, textValue,
          tvMenuChangeVendor, tvMenuCopy);
    }
    // If, say, only tvMenuCopy is absent, id is R.id.tvMenuCopy and getResourceName turns it into
    // the readable name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
