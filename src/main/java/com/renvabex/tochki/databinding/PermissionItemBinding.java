/*
 * Binds the permission_item layout, a ConstraintLayout root with an icon, a LinearLayout, two
 * TextViews and two plain Views. inflate creates the layout and passes it to bind. bind resolves
 * the six children in a fixed order and throws on the first one absent, so a constructed binding
 * never holds a null field.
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
public final class PermissionItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final LinearLayout llItemValues;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvName;

  /**
   * vBottomLine and vTopLine are typed as View, so any view class carrying these ids satisfies the
   * lookup.
   */
  @NonNull
  public final View vBottomLine;

  @NonNull
  public final View vTopLine;

  private PermissionItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivIcon,
      @NonNull LinearLayout llItemValues, @NonNull TextView tvComment, @NonNull TextView tvName,
      @NonNull View vBottomLine, @NonNull View vTopLine) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.llItemValues = llItemValues;
    this.tvComment = tvComment;
    this.tvName = tvName;
    this.vBottomLine = vBottomLine;
    this.vTopLine = vTopLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added by hand only when asked, so the binding's root is
    // the item's own ConstraintLayout; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.permission_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // The layout uses the id iv_icon while the field is named ivIcon; the other ids here match
      // their field names.
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.llItemValues;
      LinearLayout llItemValues = ViewBindings.findChildViewById(rootView, id);
      if (llItemValues == null) {
        break missingId;
      }

      id = R.id.tvComment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.vBottomLine;
      View vBottomLine = ViewBindings.findChildViewById(rootView, id);
      if (vBottomLine == null) {
        break missingId;
      }

      // Order matters for reporting: if both tvName and vTopLine are absent, the block breaks at
      // tvName, so only com.renvabex.tochki:id/tvName appears in the exception.
      id = R.id.vTopLine;
      View vTopLine = ViewBindings.findChildViewById(rootView, id);
      if (vTopLine == null) {
        break missingId;
      }

      // Casting requires the layout root to be a ConstraintLayout; a different root type throws
      // ClassCastException.
      return new PermissionItemBinding((ConstraintLayout) rootView, ivIcon, llItemValues, tvComment,
          tvName, vBottomLine, vTopLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
