/*
 * Connects the views of the activity_user_account layout to typed fields, so callers reach each
 * view without their own lookups. Both inflate overloads build the view tree from that layout and
 * pass its root to bind. bind looks up every required child by id in a fixed order, wraps the
 * included inProvider view in a ContentProviderBinding, and throws NullPointerException naming the
 * first id it cannot find. An instance holds final references to the root RelativeLayout and each
 * child, set once in the private constructor.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityUserAccountBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed from the View that
   * ViewBinding declares to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Toolbar abUserProfile;

  @NonNull
  public final Button btSave;

  /**
   * Holds a nested binding, not a View, so the included layout's children are reached through this
   * object.
   */
  @NonNull
  public final ContentProviderBinding inProvider;

  @NonNull
  public final ImageView ivAccountAvatar;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final ScrollView svRoot;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvSchedule;

  @NonNull
  public final TextView tvTitleSchedule;

  @NonNull
  public final TextView tvUserName;

  /**
   * Private, so bind is the only way to create an instance, and each argument has already passed
   * its null check there.
   */
  private ActivityUserAccountBinding(@NonNull RelativeLayout rootView,
      @NonNull Toolbar abUserProfile, @NonNull Button btSave,
      @NonNull ContentProviderBinding inProvider, @NonNull ImageView ivAccountAvatar,
      @NonNull LinearLayout llBottom, @NonNull ScrollView svRoot, @NonNull TextView tvInfo,
      @NonNull TextView tvSchedule, @NonNull TextView tvTitleSchedule, @NonNull TextView tvUserName) {
    this.rootView = rootView;
    this.abUserProfile = abUserProfile;
    this.btSave = btSave;
    this.inProvider = inProvider;
    this.ivAccountAvatar = ivAccountAvatar;
    this.llBottom = llBottom;
    this.svRoot = svRoot;
    this.tvInfo = tvInfo;
    this.tvSchedule = tvSchedule;
    this.tvTitleSchedule = tvTitleSchedule;
    this.tvUserName = tvUserName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for that
    // parent from the root's layout attributes without adding it; addView then attaches it. When
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_user_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserAccountBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed check breaks to the code after this block, so reaching the return means all ten
    // lookups succeeded.
    missingId: {
      id = R.id.abUserProfile;
      // findChildViewById is generic, so the declared variable type sets the cast; a view of
      // another class under this id fails with ClassCastException rather than the missing-view
      // message.
      Toolbar abUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (abUserProfile == null) {
        break missingId;
      }

      id = R.id.btSave;
      Button btSave = ViewBindings.findChildViewById(rootView, id);
      if (btSave == null) {
        break missingId;
      }

      id = R.id.inProvider;
      View inProvider = ViewBindings.findChildViewById(rootView, id);
      if (inProvider == null) {
        break missingId;
      }
      // The included layout is bound here, before the remaining lookups run.
      ContentProviderBinding binding_inProvider = ContentProviderBinding.bind(inProvider);

      id = R.id.ivAccountAvatar;
      ImageView ivAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAccountAvatar == null) {
        break missingId;
      }

      id = R.id.llBottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.svRoot;
      ScrollView svRoot = ViewBindings.findChildViewById(rootView, id);
      if (svRoot == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvSchedule;
      TextView tvSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedule == null) {
        break missingId;
      }

      id = R.id.tvTitleSchedule;
      TextView tvTitleSchedule = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleSchedule == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout.
      return new ActivityUserAccountBinding((RelativeLayout) rootView, abUserProfile, btSave,
          binding_inProvider, ivAccountAvatar, llBottom, svRoot, tvInfo, tvSchedule,
          tvTitleSchedule, tvUserName);
    }
    // Example: if ivAccountAvatar and tvUserName are both absent, ivAccountAvatar is checked
    // first, so its name is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
