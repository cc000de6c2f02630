/*
 * Connects the views of the activity_user_registeration layout to typed fields. Both inflate
 * overloads build the view tree from that layout and pass its root to bind. bind looks up each
 * required child by id in a fixed order and stops at the first one it cannot find, throwing
 * NullPointerException with that id's resource name. When every lookup succeeds, it passes the
 * root and all found views to the private constructor, which stores them in final fields. The
 * result is a single object through which a caller reaches any of these views, with getRoot giving
 * the root RelativeLayout.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvabex.tochki.R;

public final class ActivityUserRegisterationBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with the narrowed type RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Toolbar actionbar;

  /**
   * Declared as AppCompatButton, unlike btGetPassword, so the view under this id must be an
   * AppCompatButton or a subclass for bind's lookup to succeed.
   */
  @NonNull
  public final AppCompatButton btCantGetPassword;

  @NonNull
  public final Button btGetPassword;

  @NonNull
  public final ImageButton btWarning;

  @NonNull
  public final ConstraintLayout clDeliveryOptions;

  @NonNull
  public final ConstraintLayout clPassword;

  @NonNull
  public final ConstraintLayout clRepeatInfo;

  /**
   * Typed as TextInputEditText while etPassword is a plain EditText; each field's type is the
   * class bind casts its view to.
   */
  @NonNull
  public final TextInputEditText etContact;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final FrameLayout flContact;

  @NonNull
  public final ImageView ivClearContact;

  /**
   * Filled from the id iv_clear_passord; the field name is the camel-case form of that id.
   */
  @NonNull
  public final ImageView ivClearPassord;

  @NonNull
  public final LinearLayout llCodeAndName;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ProgressBar pbWait;

  @NonNull
  public final RadioButton rbCall;

  @NonNull
  public final RadioButton rbSMS;

  /**
   * The group and its two buttons rbCall and rbSMS are separate fields, each found from the root,
   * so callers can reach a button without going through the group.
   */
  @NonNull
  public final RadioGroup rgOptionsOfReceivingCode;

  @NonNull
  public final Space spSwCenter;

  @NonNull
  public final ScrollView svContent;

  @NonNull
  public final TextInputLayout tilContact;

  @NonNull
  public final TextView tvCodeComment;

  @NonNull
  public final TextView tvConnectionState;

  @NonNull
  public final TextView tvContact;

  @NonNull
  public final TextView tvDeliveryComment;

  /**
   * The four fields tvPwdChar1 to tvPwdChar4 come from ids tv_pwd_char_1 to tv_pwd_char_4.
   */
  @NonNull
  public final TextView tvPwdChar1;

  @NonNull
  public final TextView tvPwdChar2;

  @NonNull
  public final TextView tvPwdChar3;

  @NonNull
  public final TextView tvPwdChar4;

  @NonNull
  public final TextView tvRepeatAfterComment;

  @NonNull
  public final TextView tvSwitchEmail;

  @NonNull
  public final TextView tvSwitchPhone;

  @NonNull
  public final TextView tvTimerValue;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWaitCodeInfo;

  /**
   * Typed as plain View, so any view class under this id is accepted.
   */
  @NonNull
  public final View vSwitchEmailBkg;

  @NonNull
  public final View vSwitchPhoneBkg;

  /**
   * The arguments are positional and fourteen of them share the type TextView, so two swapped
   * arguments of one type still compile; the order here has to match the call in bind.
   */
  private ActivityUserRegisterationBinding(@NonNull RelativeLayout rootView,
      @NonNull Toolbar actionbar, @NonNull AppCompatButton btCantGetPassword,
      @NonNull Button btGetPassword, @NonNull ImageButton btWarning,
      @NonNull ConstraintLayout clDeliveryOptions, @NonNull ConstraintLayout clPassword,
      @NonNull ConstraintLayout clRepeatInfo, @NonNull TextInputEditText etContact,
      @NonNull EditText etPassword, @NonNull FrameLayout flContact,
      @NonNull ImageView ivClearContact, @NonNull ImageView ivClearPassord,
      @NonNull LinearLayout llCodeAndName, @NonNull LinearLayout llContent,
      @NonNull ProgressBar pbWait, @NonNull RadioButton rbCall, @NonNull RadioButton rbSMS,
      @NonNull RadioGroup rgOptionsOfReceivingCode, @NonNull Space spSwCenter,
      @NonNull ScrollView svContent, @NonNull TextInputLayout tilContact,
      @NonNull TextView tvCodeComment, @NonNull TextView tvConnectionState,
      @NonNull TextView tvContact, @NonNull TextView tvDeliveryComment, @NonNull TextView tvPwdChar1,
      @NonNull TextView tvPwdChar2, @NonNull TextView tvPwdChar3, @NonNull TextView tvPwdChar4,
      @NonNull TextView tvRepeatAfterComment, @NonNull TextView tvSwitchEmail,
      @NonNull TextView tvSwitchPhone, @NonNull TextView tvTimerValue,
      @NonNull TextView tvVersion, @NonNull TextView tvWaitCodeInfo,
      @NonNull View vSwitchEmailBkg, @NonNull View vSwitchPhoneBkg) {
    this.rootView = rootView;
    this.actionbar = actionbar;
    this.btCantGetPassword = btCantGetPassword;
    this.btGetPassword = btGetPassword;
    this.btWarning = btWarning;
    this.clDeliveryOptions = clDeliveryOptions;
    this.clPassword = clPassword;
    this.clRepeatInfo = clRepeatInfo;
    this.etContact = etContact;
    this.etPassword = etPassword;
    this.flContact = flContact;
    this.ivClearContact = ivClearContact;
    this.ivClearPassord = ivClearPassord;
    this.llCodeAndName = llCodeAndName;
    this.llContent = llContent;
    this.pbWait = pbWait;
    this.rbCall = rbCall;
    this.rbSMS = rbSMS;
    this.rgOptionsOfReceivingCode = rgOptionsOfReceivingCode;
    this.spSwCenter = spSwCenter;
    this.svContent = svContent;
    this.tilContact = tilContact;
    this.tvCodeComment = tvCodeComment;
    this.tvConnectionState = tvConnectionState;
    this.tvContact = tvContact;
    this.tvDeliveryComment = tvDeliveryComment;
    this.tvPwdChar1 = tvPwdChar1;
    this.tvPwdChar2 = tvPwdChar2;
    this.tvPwdChar3 = tvPwdChar3;
    this.tvPwdChar4 = tvPwdChar4;
    this.tvRepeatAfterComment = tvRepeatAfterComment;
    this.tvSwitchEmail = tvSwitchEmail;
    this.tvSwitchPhone = tvSwitchPhone;
    this.tvTimerValue = tvTimerValue;
    this.tvVersion = tvVersion;
    this.tvWaitCodeInfo = tvWaitCodeInfo;
    this.vSwitchEmailBkg = vSwitchEmailBkg;
    this.vSwitchPhoneBkg = vSwitchPhoneBkg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserRegisterationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserRegisterationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout params for that parent
    // from its layout attributes; addView then attaches it. attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_user_registeration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserRegisterationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed check breaks out of this block with id still set to that lookup's id; only when all
    // lookups succeed is the return inside it reached.
    missingId: {
      id = R.id.actionbar;
      // findChildViewById is generic, so the cast comes from the declared type; a view of a
      // different class under this id throws ClassCastException, not the missing-view error.
      Toolbar actionbar = ViewBindings.findChildViewById(rootView, id);
      if (actionbar == null) {
        break missingId;
      }

      id = R.id.btCantGetPassword;
      AppCompatButton btCantGetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btCantGetPassword == null) {
        break missingId;
      }

      id = R.id.btGetPassword;
      Button btGetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btGetPassword == null) {
        break missingId;
      }

      id = R.id.btWarning;
      ImageButton btWarning = ViewBindings.findChildViewById(rootView, id);
      if (btWarning == null) {
        break missingId;
      }

      id = R.id.clDeliveryOptions;
      ConstraintLayout clDeliveryOptions = ViewBindings.findChildViewById(rootView, id);
      if (clDeliveryOptions == null) {
        break missingId;
      }

      id = R.id.clPassword;
      ConstraintLayout clPassword = ViewBindings.findChildViewById(rootView, id);
      if (clPassword == null) {
        break missingId;
      }

      id = R.id.clRepeatInfo;
      ConstraintLayout clRepeatInfo = ViewBindings.findChildViewById(rootView, id);
      if (clRepeatInfo == null) {
        break missingId;
      }

      id = R.id.etContact;
      // If the view under this id is an EditText that is not a TextInputEditText, the cast fails
      // even though the id exists.
      TextInputEditText etContact = ViewBindings.findChildViewById(rootView, id);
      if (etContact == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.flContact;
      FrameLayout flContact = ViewBindings.findChildViewById(rootView, id);
      if (flContact == null) {
        break missingId;
      }

      // Resource ids here mix snake_case and camelCase; the id constant must match the name used
      // in the layout, not the field.
      id = R.id.iv_clear_contact;
      ImageView ivClearContact = ViewBindings.findChildViewById(rootView, id);
      if (ivClearContact == null) {
        break missingId;
      }

      id = R.id.iv_clear_passord;
      ImageView ivClearPassord = ViewBindings.findChildViewById(rootView, id);
      if (ivClearPassord == null) {
        break missingId;
      }

      id = R.id.llCodeAndName;
      LinearLayout llCodeAndName = ViewBindings.findChildViewById(rootView, id);
      if (llCodeAndName == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.pbWait;
      ProgressBar pbWait = ViewBindings.findChildViewById(rootView, id);
      if (pbWait == null) {
        break missingId;
      }

      id = R.id.rbCall;
      RadioButton rbCall = ViewBindings.findChildViewById(rootView, id);
      if (rbCall == null) {
        break missingId;
      }

      id = R.id.rbSMS;
      // Each radio button is found by its own id from the root, however deep it sits inside the
      // radio group.
      RadioButton rbSMS = ViewBindings.findChildViewById(rootView, id);
      if (rbSMS == null) {
        break missingId;
      }

      id = R.id.rgOptionsOfReceivingCode;
      // The group is checked after both of its buttons, so a layout missing the whole group
      // reports rbCall first.
      RadioGroup rgOptionsOfReceivingCode = ViewBindings.findChildViewById(rootView, id);
      if (rgOptionsOfReceivingCode == null) {
        break missingId;
      }

      id = R.id.spSwCenter;
      // A Space is a real view in the tree, so it needs an id and is required like the others.
      Space spSwCenter = ViewBindings.findChildViewById(rootView, id);
      if (spSwCenter == null) {
        break missingId;
      }

      id = R.id.svContent;
      ScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.tilContact;
      TextInputLayout tilContact = ViewBindings.findChildViewById(rootView, id);
      if (tilContact == null) {
        break missingId;
      }

      id = R.id.tvCodeComment;
      TextView tvCodeComment = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeComment == null) {
        break missingId;
      }

      id = R.id.tvConnectionState;
      TextView tvConnectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionState == null) {
        break missingId;
      }

      id = R.id.tvContact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      id = R.id.tvDeliveryComment;
      TextView tvDeliveryComment = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveryComment == null) {
        break missingId;
      }

      // The four password-character lookups run in numeric order; if two of them are missing, the
      // lower-numbered id is reported.
      id = R.id.tv_pwd_char_1;
      TextView tvPwdChar1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdChar1 == null) {
        break missingId;
      }

      id = R.id.tv_pwd_char_2;
      TextView tvPwdChar2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdChar2 == null) {
        break missingId;
      }

      id = R.id.tv_pwd_char_3;
      TextView tvPwdChar3 = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdChar3 == null) {
        break missingId;
      }

      id = R.id.tv_pwd_char_4;
      TextView tvPwdChar4 = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdChar4 == null) {
        break missingId;
      }

      id = R.id.tvRepeatAfterComment;
      TextView tvRepeatAfterComment = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeatAfterComment == null) {
        break missingId;
      }

      id = R.id.tvSwitchEmail;
      TextView tvSwitchEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchEmail == null) {
        break missingId;
      }

      id = R.id.tvSwitchPhone;
      TextView tvSwitchPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchPhone == null) {
        break missingId;
      }

      id = R.id.tvTimerValue;
      TextView tvTimerValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerValue == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWaitCodeInfo;
      TextView tvWaitCodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitCodeInfo == null) {
        break missingId;
      }

      id = R.id.vSwitchEmailBkg;
      // The last two lookups, for vSwitchEmailBkg and vSwitchPhoneBkg, come after every TextView;
      // if tvVersion and vSwitchPhoneBkg are both missing, tvVersion is named.
      View vSwitchEmailBkg = ViewBindings.findChildViewById(rootView, id);
      if (vSwitchEmailBkg == null) {
        break missingId;
      }

      id = R.id.vSwitchPhoneBkg;
      View vSwitchPhoneBkg = ViewBindings.findChildViewById(rootView, id);
      if (vSwitchPhoneBkg == null) {
        break missingId;
      }

      // The cast requires the root of activity_user_registeration to be a RelativeLayout; a
      // different root class throws ClassCastException even after all lookups succeed.
      return new ActivityUserRegisterationBinding((RelativeLayout) rootView, actionbar,
          btCantGetPassword, btGetPassword, btWarning, clDeliveryOptions, clPassword, clRepeatInfo,
          etContact, etPassword, flContact, ivClearContact, ivClearPassord, llCodeAndName, llContent,
          pbWait, rbCall, rbSMS, rgOptionsOfReceivingCode, spSwCenter, svContent, tilContact,
          tvCodeComment, tvConnectionState, tvContact, tvDeliveryComment, tvPwdChar1, tvPwdChar2, tvPwdChar3,
          tvPwdChar4, tvRepeatAfterComment, tvSwitchEmail, tvSwitchPhone, tvTimerValue,
          tvVersion, tvWaitCodeInfo, vSwitchEmailBkg, vSwitchPhoneBkg);
    }
    // id still holds the failing lookup's id. getResourceName returns the form package:type/entry,
    // for example com.renvabex.tochki:id/tvVersion, which becomes the message text.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never gets a binding with some fields
    // unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
