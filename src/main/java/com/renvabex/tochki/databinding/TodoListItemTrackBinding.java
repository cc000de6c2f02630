package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class TodoListItemTrackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTrack;

  @NonNull
  public final TextView tvTrackComment;

  @NonNull
  public final TextView tvTrackLength;

  /**
   * Private; bind is the only caller and passes only non-null views.
   */
  private TodoListItemTrackBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivTrack,
      @NonNull TextView tvTrackComment, @NonNull TextView tvTrackLength) {
    this.rootView = rootView;
    this.ivTrack = ivTrack;
    this.tvTrackComment = tvTrackComment;
    this.tvTrackLength = tvTrackLength;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false), which leaves the view detached.
   */
  @NonNull
  public static TodoListItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoListItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so the returned view is the track root and not the parent.
    View root = inflater.inflate(R.layout.todo_list_item_track, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast only when the binding is constructed, after the lookups, so a root that is
   * not a ConstraintLayout but holds all three ids fails with ClassCastException there.
   */
  @NonNull
  public static TodoListItemTrackBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept in `id`.
    int id;
    missingId: {
      // Checks run ivTrack, tvTrackComment, then tvTrackLength; if several are missing, the
      // earliest one is the one reported.
      id = R.id.ivTrack;
      ImageView ivTrack = ViewBindings.findChildViewById(rootView, id);
      if (ivTrack == null) {
        break missingId;
      }

      id = R.id.tvTrackComment;
      TextView tvTrackComment = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackComment == null) {
        break missingId;
      }

      id = R.id.tvTrackLength;
      TextView tvTrackLength = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackLength == null) {
        break missingId;
      }

      return new TodoListItemTrackBinding((ConstraintLayout) rootView, ivTrack, tvTrackComment,
          tvTrackLength);
    }
    // For example, the message reads "Missing required view with ID:
    // com.renvabex.tochki:id/tvTrackLength".
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding is ever returned; the caller gets either all three views or this
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
