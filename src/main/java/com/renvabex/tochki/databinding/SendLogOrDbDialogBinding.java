/*
 * Gives typed access to the views of the send_log_or_db_dialog layout: fifteen child views plus a
 * ConstraintLayout root. Both inflate overloads end in bind. bind looks up every child by ID in a
 * fixed order and only then calls the private constructor, so a returned binding has no null
 * field. If a child is absent, bind stops at the first one and throws a NullPointerException
 * naming its resource. The instance holds no other state; callers read the public final fields and
 * getRoot.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvabex.tochki.R;

/**
 * No field is reassigned after construction; each is final and set once by the constructor.
 */
public final class SendLogOrDbDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it with its narrowed ConstraintLayout
   * type rather than plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clEmail;

  @NonNull
  public final ConstraintLayout clMessage;

  @NonNull
  public final ConstraintLayout clProgressBar;

  @NonNull
  public final TextInputEditText etComment;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final ImageView ivClearComment;

  @NonNull
  public final ImageView ivClearEmail;

  @NonNull
  public final ProgressBar pbPacking;

  @NonNull
  public final ProgressBar pbSend;

  @NonNull
  public final Space spEmailVertical;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilText;

  @NonNull
  public final TextView tvProgressComment;

  @NonNull
  public final TextView tvProgressValue;

  @NonNull
  public final TextView tvTitle;

  private SendLogOrDbDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clEmail, @NonNull ConstraintLayout clMessage,
      @NonNull ConstraintLayout clProgressBar, @NonNull TextInputEditText etComment,
      @NonNull TextInputEditText etEmail, @NonNull ImageView ivClearComment,
      @NonNull ImageView ivClearEmail, @NonNull ProgressBar pbPacking, @NonNull ProgressBar pbSend,
      @NonNull Space spEmailVertical, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilText, @NonNull TextView tvProgressComment,
      @NonNull TextView tvProgressValue, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.clEmail = clEmail;
    this.clMessage = clMessage;
    this.clProgressBar = clProgressBar;
    this.etComment = etComment;
    this.etEmail = etEmail;
    this.ivClearComment = ivClearComment;
    this.ivClearEmail = ivClearEmail;
    this.pbPacking = pbPacking;
    this.pbSend = pbSend;
    this.spEmailVertical = spEmailVertical;
    this.tilEmail = tilEmail;
    this.tilText = tilText;
    this.tvProgressComment = tvProgressComment;
    this.tvProgressValue = tvProgressValue;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendLogOrDbDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to build layout params for the root, and nothing
    // is attached; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendLogOrDbDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left to the next step with false here, so that inflate returns the layout's own root rather
    // than the parent, and bind receives the right view.
    View root = inflater.inflate(R.layout.send_log_or_db_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendLogOrDbDialogBinding bind(@NonNull View rootView) {
    // On the first missing child view, leave the block and report its ID.
    int id;
    // Reaching the return at the end of this block means every one of the fifteen lookups found
    // its view.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the ID that was not
      // found. The order decides the report: if clEmail and clMessage are both absent, only
      // clEmail is named.
      id = R.id.clEmail;
      ConstraintLayout clEmail = ViewBindings.findChildViewById(rootView, id);
      if (clEmail == null) {
        break missingId;
      }

      id = R.id.clMessage;
      ConstraintLayout clMessage = ViewBindings.findChildViewById(rootView, id);
      if (clMessage == null) {
        break missingId;
      }

      id = R.id.clProgressBar;
      ConstraintLayout clProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (clProgressBar == null) {
        break missingId;
      }

      id = R.id.etComment;
      TextInputEditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.ivClearComment;
      ImageView ivClearComment = ViewBindings.findChildViewById(rootView, id);
      if (ivClearComment == null) {
        break missingId;
      }

      id = R.id.ivClearEmail;
      ImageView ivClearEmail = ViewBindings.findChildViewById(rootView, id);
      if (ivClearEmail == null) {
        break missingId;
      }

      id = R.id.pbPacking;
      ProgressBar pbPacking = ViewBindings.findChildViewById(rootView, id);
      if (pbPacking == null) {
        break missingId;
      }

      id = R.id.pbSend;
      ProgressBar pbSend = ViewBindings.findChildViewById(rootView, id);
      if (pbSend == null) {
        break missingId;
      }

      id = R.id.spEmailVertical;
      Space spEmailVertical = ViewBindings.findChildViewById(rootView, id);
      if (spEmailVertical == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilText;
      TextInputLayout tilText = ViewBindings.findChildViewById(rootView, id);
      if (tilText == null) {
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

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups; a root that is not a ConstraintLayout
      // throws ClassCastException at this point instead of the missing-view error.
      return new SendLogOrDbDialogBinding((ConstraintLayout) rootView, clEmail, clMessage,
          clProgressBar, etComment, etEmail, ivClearComment, ivClearEmail, pbPacking, pbSend,
          spEmailVertical, tilEmail, tilText, tvProgressComment, tvProgressValue, tvTitle);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so a missing tvTitle
    // gives a message ending in id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
