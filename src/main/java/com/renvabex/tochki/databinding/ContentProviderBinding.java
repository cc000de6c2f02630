/*
 * Gives typed access to the content_provider layout: its root ConstraintLayout, an ImageView, two
 * LinearLayout groups, two text views and a plain view. inflate inflates the layout and calls
 * bind. bind treats the root itself as clProviderLayout and looks up the other six views by ID,
 * throwing NullPointerException that names the first one it cannot find.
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

public final class ContentProviderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as getRoot(): bind assigns the root to both, so it is the layout root and never a
   * child.
   */
  @NonNull
  public final ConstraintLayout clProviderLayout;

  @NonNull
  public final ImageView ivProviderLogo;

  @NonNull
  public final LinearLayout llProviderTitleGroup;

  @NonNull
  public final LinearLayout providerInfoGroup;

  @NonNull
  public final TextView tvProviderComment;

  @NonNull
  public final TextView tvProviderTitle;

  @NonNull
  public final View vLogoForeground;

  private ContentProviderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clProviderLayout, @NonNull ImageView ivProviderLogo,
      @NonNull LinearLayout llProviderTitleGroup, @NonNull LinearLayout providerInfoGroup,
      @NonNull TextView tvProviderComment, @NonNull TextView tvProviderTitle,
      @NonNull View vLogoForeground) {
    this.rootView = rootView;
    this.clProviderLayout = clProviderLayout;
    this.ivProviderLogo = ivProviderLogo;
    this.llProviderTitleGroup = llProviderTitleGroup;
    this.providerInfoGroup = providerInfoGroup;
    this.tvProviderComment = tvProviderComment;
    this.tvProviderTitle = tvProviderTitle;
    this.vLogoForeground = vLogoForeground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentProviderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentProviderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the layout root as the return value; a non-null parent still supplies layout
    // params for it.
    View root = inflater.inflate(R.layout.content_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentProviderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is used directly rather than looked up, because findChildViewById searches only
      // beneath it. The cast throws ClassCastException before any lookup if the root is another
      // type.
      ConstraintLayout clProviderLayout = (ConstraintLayout) rootView;

      // Lookups start here, so a missing ivProviderLogo is reported even if later views are also
      // missing.
      id = R.id.ivProviderLogo;
      ImageView ivProviderLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivProviderLogo == null) {
        break missingId;
      }

      id = R.id.llProviderTitleGroup;
      LinearLayout llProviderTitleGroup = ViewBindings.findChildViewById(rootView, id);
      if (llProviderTitleGroup == null) {
        break missingId;
      }

      id = R.id.providerInfoGroup;
      LinearLayout providerInfoGroup = ViewBindings.findChildViewById(rootView, id);
      if (providerInfoGroup == null) {
        break missingId;
      }

      id = R.id.tvProviderComment;
      TextView tvProviderComment = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderComment == null) {
        break missingId;
      }

      id = R.id.tvProviderTitle;
      TextView tvProviderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderTitle == null) {
        break missingId;
      }

      id = R.id.vLogoForeground;
      View vLogoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vLogoForeground == null) {
        break missingId;
      }

      // The root is cast again here and passed alongside clProviderLayout, so both constructor
      // arguments are the same view.
      return new ContentProviderBinding((ConstraintLayout) rootView, clProviderLayout,
          ivProviderLogo, llProviderTitleGroup, providerInfoGroup, tvProviderComment,
          tvProviderTitle, vLogoForeground);
    }
    // getResourceName turns the failing int ID into a readable name; it throws
    // Resources.NotFoundException if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
