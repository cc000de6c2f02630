/*
 * Binds the bottom_dialog_select_task_result_type layout, a title, a list and two divider lines,
 * to typed fields. The inflate methods create the view tree and end in bind, which resolves each
 * required child by id and throws with the resource name of the first absent one. bind does not
 * configure the RecyclerView. Fields are final and filled once by the private constructor.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class BottomDialogSelectTaskResultTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomLine;

  /**
   * Only looked up here; bind gives it no adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final View topLine;

  @NonNull
  public final TextView tvTitle;

  private BottomDialogSelectTaskResultTypeBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomLine, @NonNull RecyclerView rvList, @NonNull View topLine,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomLine = bottomLine;
    this.rvList = rvList;
    this.topLine = topLine;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogSelectTaskResultTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is returned without a parent, so its layout attributes yield no parent
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogSelectTaskResultTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only for LayoutParams; the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.bottom_dialog_select_task_result_type, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when the flag is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogSelectTaskResultTypeBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Lookups run bottomLine, rvList, topLine, tvTitle, stopping at the first missing id.
    missingId: {
      id = R.id.bottomLine;
      View bottomLine = ViewBindings.findChildViewById(rootView, id);
      if (bottomLine == null) {
        break missingId;
      }

      id = R.id.rvList;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.topLine;
      View topLine = ViewBindings.findChildViewById(rootView, id);
      if (topLine == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Needs the root to be a ConstraintLayout, or the cast throws ClassCastException.
      return new BottomDialogSelectTaskResultTypeBinding((ConstraintLayout) rootView, bottomLine,
          rvList, topLine, tvTitle);
    }
    // If only tvTitle is absent, id is R.id.tvTitle and the message shows its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
