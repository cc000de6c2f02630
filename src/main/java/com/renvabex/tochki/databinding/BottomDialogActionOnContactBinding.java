/*
 * Binds the bottom_dialog_action_on_contact layout to five typed view references: a plain View,
 * two menu TextViews, a subtitle and a title. inflate builds the tree and hands it to bind, which
 * looks each view up once and fails with a NullPointerException naming the first one it cannot
 * find.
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

public final class BottomDialogActionOnContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so callers get nothing beyond View methods without a cast.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView tvMenuDeleteContact;

  @NonNull
  public final TextView tvMenuEditContact;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  private BottomDialogActionOnContactBinding(@NonNull ConstraintLayout rootView, @NonNull View line,
      @NonNull TextView tvMenuDeleteContact, @NonNull TextView tvMenuEditContact,
      @NonNull TextView tvSubTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.line = line;
    this.tvMenuDeleteContact = tvMenuDeleteContact;
    this.tvMenuEditContact = tvMenuEditContact;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogActionOnContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogActionOnContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater only borrows the parent's layout params; the explicit
    // addView below does the attaching and needs parent to be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.bottom_dialog_action_on_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogActionOnContactBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: line, tvMenuDeleteContact, tvMenuEditContact, tvSubTitle,
    // tvTitle. If both the edit and title views are missing, the message names tvMenuEditContact
    // because the checks stop at the first miss.
    missingId: {
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.tvMenuDeleteContact;
      TextView tvMenuDeleteContact = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuDeleteContact == null) {
        break missingId;
      }

      id = R.id.tvMenuEditContact;
      TextView tvMenuEditContact = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuEditContact == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new BottomDialogActionOnContactBinding((ConstraintLayout) rootView, line,
          tvMenuDeleteContact, tvMenuEditContact, tvSubTitle, tvTitle);
    }
    // id still holds the value set just before the failed lookup, and getResourceName expands it
    // to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
