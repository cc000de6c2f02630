/*
 * Binds the fragment_safe_mode layout: inflate builds the view tree and passes its root to bind,
 * which finds four buttons and four text views by id and then builds the object. The root
 * ConstraintLayout is exposed both as getRoot() and as frameLayout, so those two are the same
 * object. If any looked-up view is absent, bind throws a NullPointerException naming the first
 * such id, and no instance is made.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class FragmentSafeModeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btCheckAppUpdate;

  /**
   * Declared as AppCompatButton, unlike the other buttons, so the view with id btRestart must be
   * of that class or its lookup assignment fails with ClassCastException.
   */
  @NonNull
  public final AppCompatButton btRestart;

  @NonNull
  public final Button btSendDB;

  @NonNull
  public final Button btSendLog;

  /**
   * Holds the root view itself, not a separate child found by id.
   */
  @NonNull
  public final ConstraintLayout frameLayout;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvSafeMode;

  @NonNull
  public final TextView tvSafeModeComment;

  @NonNull
  public final TextView tvVersion;

  private FragmentSafeModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btCheckAppUpdate, @NonNull AppCompatButton btRestart,
      @NonNull Button btSendDB, @NonNull Button btSendLog,
      @NonNull ConstraintLayout frameLayout, @NonNull TextView tvAppTitle,
      @NonNull TextView tvSafeMode, @NonNull TextView tvSafeModeComment,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btCheckAppUpdate = btCheckAppUpdate;
    this.btRestart = btRestart;
    this.btSendDB = btSendDB;
    this.btSendLog = btSendLog;
    this.frameLayout = frameLayout;
    this.tvAppTitle = tvAppTitle;
    this.tvSafeMode = tvSafeMode;
    this.tvSafeModeComment = tvSafeModeComment;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attaching: the caller must add getRoot() to a hierarchy.
   */
  @NonNull
  public static FragmentSafeModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSafeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params; attaching is done by addView below, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_safe_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSafeModeBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.btCheckAppUpdate;
      Button btCheckAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btCheckAppUpdate == null) {
        break missingId;
      }

      id = R.id.btRestart;
      AppCompatButton btRestart = ViewBindings.findChildViewById(rootView, id);
      if (btRestart == null) {
        break missingId;
      }

      id = R.id.btSendDB;
      Button btSendDB = ViewBindings.findChildViewById(rootView, id);
      if (btSendDB == null) {
        break missingId;
      }

      id = R.id.btSendLog;
      Button btSendLog = ViewBindings.findChildViewById(rootView, id);
      if (btSendLog == null) {
        break missingId;
      }

      // No lookup for frameLayout: the root is cast and reused. This cast comes after the four
      // buttons are checked, so a root that is not a ConstraintLayout fails here with
      // ClassCastException even if tvVersion is also missing.
      ConstraintLayout frameLayout = (ConstraintLayout) rootView;

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvSafeMode;
      TextView tvSafeMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSafeMode == null) {
        break missingId;
      }

      id = R.id.tvSafeModeComment;
      TextView tvSafeModeComment = ViewBindings.findChildViewById(rootView, id);
      if (tvSafeModeComment == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FragmentSafeModeBinding((ConstraintLayout) rootView, btCheckAppUpdate, btRestart,
          btSendDB, btSendLog, frameLayout, tvAppTitle, tvSafeMode, tvSafeModeComment, tvVersion);
    }
    // Only reached by a break; with btSendDB and tvVersion both missing, id still holds
    // R.id.btSendDB, and only that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
