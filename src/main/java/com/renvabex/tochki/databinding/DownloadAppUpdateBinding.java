/*
 * Gives typed access to the download_app_update layout: a ProgressBar and two text views. The
 * inflate overloads inflate the layout and call bind. bind looks up the three views in order and
 * builds the binding only when all are present, otherwise throwing NullPointerException with the
 * missing view's resource name. The binding sets no progress or text; callers update the exposed
 * views directly.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class DownloadAppUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar pbProgress;

  @NonNull
  public final TextView tvProgressComment;

  @NonNull
  public final TextView tvProgressValue;

  /**
   * Only bind constructs this, so pbProgress, tvProgressComment and tvProgressValue are never null
   * in an instance.
   */
  private DownloadAppUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar pbProgress, @NonNull TextView tvProgressComment,
      @NonNull TextView tvProgressValue) {
    this.rootView = rootView;
    this.pbProgress = pbProgress;
    this.tvProgressComment = tvProgressComment;
    this.tvProgressValue = tvProgressValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is returned detached and must be added to a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.download_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadAppUpdateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ProgressBar is looked up first; if it is missing, the text views are not searched and
      // its ID is the one reported.
      id = R.id.pbProgress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.tvProgressComment;
      TextView tvProgressComment = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressComment == null) {
        break missingId;
      }

      id = R.id.tvProgressValue;
      TextView tvProgressValue = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressValue == null) {
        break missingId;
      }

      return new DownloadAppUpdateBinding((ConstraintLayout) rootView, pbProgress,
          tvProgressComment, tvProgressValue);
    }
    // Runs only after a break, when id holds the failing lookup's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
