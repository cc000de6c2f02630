/*
 * Binds the provider_info_dialog_layout, a ConstraintLayout root with a logo ImageView, three
 * LinearLayouts and two TextViews. inflate creates the view tree and passes it to bind, which
 * checks the six ids in order, stops at the first absent one and reports it by resource name. The
 * private constructor runs only when all six are present, so every field of an instance is
 * non-null.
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
public final class ProviderInfoDialogLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the ConstraintLayout at the top of the
   * inflated layout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivProviderLogo;

  @NonNull
  public final LinearLayout llProviderTitleGroup;

  @NonNull
  public final LinearLayout providerInfoGroup;

  @NonNull
  public final LinearLayout providerPropertyList;

  @NonNull
  public final TextView tvProviderComment;

  @NonNull
  public final TextView tvProviderTitle;

  /**
   * Private: bind is the only caller, so fields are assigned only after every lookup succeeded.
   */
  private ProviderInfoDialogLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivProviderLogo, @NonNull LinearLayout llProviderTitleGroup,
      @NonNull LinearLayout providerInfoGroup, @NonNull LinearLayout providerPropertyList,
      @NonNull TextView tvProviderComment, @NonNull TextView tvProviderTitle) {
    this.rootView = rootView;
    this.ivProviderLogo = ivProviderLogo;
    this.llProviderTitleGroup = llProviderTitleGroup;
    this.providerInfoGroup = providerInfoGroup;
    this.providerPropertyList = providerPropertyList;
    this.tvProviderComment = tvProviderComment;
    this.tvProviderTitle = tvProviderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProviderInfoDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProviderInfoDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true the root is added explicitly, which
    // needs a non-null parent, and the returned binding still wraps the layout's root rather than
    // parent.
    View root = inflater.inflate(R.layout.provider_info_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProviderInfoDialogLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // ivProviderLogo is checked first, so its absence is the one reported even if others are
      // missing too.
      id = R.id.ivProviderLogo;
      ImageView ivProviderLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivProviderLogo == null) {
        break missingId;
      }

      // A view with one of these ids but of another class fails on assignment with
      // ClassCastException rather than being reported missing.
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

      id = R.id.providerPropertyList;
      LinearLayout providerPropertyList = ViewBindings.findChildViewById(rootView, id);
      if (providerPropertyList == null) {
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

      // The cast demands a ConstraintLayout root; another root class throws ClassCastException
      // after all lookups have passed.
      return new ProviderInfoDialogLayoutBinding((ConstraintLayout) rootView, ivProviderLogo,
          llProviderTitleGroup, providerInfoGroup, providerPropertyList, tvProviderComment,
          tvProviderTitle);
    }
    // For example, when only tvProviderTitle is absent, the message ends with
    // com.renvabex.tochki:id/tvProviderTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
