/*
 * Binds the fragment_photo_view layout to typed fields: inflate builds the tree and calls bind,
 * which finds ivPhoto, tvIndex and tvInfo by id under the root and only then constructs the
 * object. If any of the three is absent, bind throws a NullPointerException naming its id, so a
 * constructed binding always holds all three.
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
import com.renvabex.tochki.util.ui.TouchImageView2;

public final class FragmentPhotoViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TouchImageView2 ivPhoto;

  @NonNull
  public final TextView tvIndex;

  @NonNull
  public final TextView tvInfo;

  private FragmentPhotoViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TouchImageView2 ivPhoto, @NonNull TextView tvIndex, @NonNull TextView tvInfo) {
    this.rootView = rootView;
    this.ivPhoto = ivPhoto;
    this.tvIndex = tvIndex;
    this.tvInfo = tvInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes layout params here; attaching happens through addView, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_photo_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoViewBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.ivPhoto;
      // The found view is converted to the declared type at this assignment, so a view with this
      // id but of another class fails with ClassCastException rather than the missing-view error.
      TouchImageView2 ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.tvIndex;
      TextView tvIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvIndex == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      return new FragmentPhotoViewBinding((ConstraintLayout) rootView, ivPhoto, tvIndex, tvInfo);
    }
    // Only reached by a break, with id naming the first missing view in the order ivPhoto,
    // tvIndex, tvInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
