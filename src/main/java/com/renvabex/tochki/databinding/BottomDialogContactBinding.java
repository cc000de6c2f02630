/*
 * Binds the bottom_dialog_contact layout: two Buttons, four Material TextInputLayout fields, a
 * TextView and a plain View under a ConstraintLayout root. inflate creates the tree and passes it
 * to bind, which resolves all eight views in declaration order and either returns an instance with
 * every field set or throws a NullPointerException naming the first missing id.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.renvabex.tochki.R;

public final class BottomDialogContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btCancelContact;

  @NonNull
  public final Button btSaveContact;

  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  /**
   * The tf fields are TextInputLayout containers, not edit fields; the typed text is reached
   * through getEditText, which can return null when the layout holds no EditText.
   */
  @NonNull
  public final TextInputLayout tfEmail;

  @NonNull
  public final TextInputLayout tfFio;

  @NonNull
  public final TextInputLayout tfPhone;

  @NonNull
  public final TextInputLayout tfPosition;

  private BottomDialogContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btCancelContact, @NonNull Button btSaveContact, @NonNull View line,
      @NonNull TextView textValue, @NonNull TextInputLayout tfEmail, @NonNull TextInputLayout tfFio,
      @NonNull TextInputLayout tfPhone, @NonNull TextInputLayout tfPosition) {
    this.rootView = rootView;
    this.btCancelContact = btCancelContact;
    this.btSaveContact = btSaveContact;
    this.line = line;
    this.textValue = textValue;
    this.tfEmail = tfEmail;
    this.tfFio = tfFio;
    this.tfPhone = tfPhone;
    this.tfPosition = tfPosition;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater apply the parent's layout params
    // without attaching; the manual addView below then attaches, and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_dialog_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogContactBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups, buttons first, then line, textValue and the four text fields; if tf_fio and
    // tf_phone were both absent, the error names tf_fio because it is checked first and the block
    // is left immediately.
    missingId: {
      id = R.id.bt_cancel_contact;
      Button btCancelContact = ViewBindings.findChildViewById(rootView, id);
      if (btCancelContact == null) {
        break missingId;
      }

      id = R.id.bt_save_contact;
      Button btSaveContact = ViewBindings.findChildViewById(rootView, id);
      if (btSaveContact == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      id = R.id.tf_email;
      TextInputLayout tfEmail = ViewBindings.findChildViewById(rootView, id);
      if (tfEmail == null) {
        break missingId;
      }

      id = R.id.tf_fio;
      TextInputLayout tfFio = ViewBindings.findChildViewById(rootView, id);
      if (tfFio == null) {
        break missingId;
      }

      id = R.id.tf_phone;
      TextInputLayout tfPhone = ViewBindings.findChildViewById(rootView, id);
      if (tfPhone == null) {
        break missingId;
      }

      id = R.id.tf_position;
      TextInputLayout tfPosition = ViewBindings.findChildViewById(rootView, id);
      if (tfPosition == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast requires the root handed to bind
      // to be a ConstraintLayout.
      return new BottomDialogContactBinding((ConstraintLayout) rootView, btCancelContact,
          btSaveContact, line, textValue, tfEmail, tfFio, tfPhone, tfPosition);
    }
    // id still holds the failed lookup's value, and getResourceName expands it into the full
    // resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
