/*
 * Binds the push_message_list_item layout, a RelativeLayout root with an ImageView, a plain View,
 * two TextViews and a nested RelativeLayout. Both inflate overloads end in bind, which resolves
 * the five children in order and throws on the first missing one, so every field of a built
 * instance is non-null.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

@SuppressWarnings("unused")
public final class PushMessageListItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the layout's own RelativeLayout root, distinct from textContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView image;

  /**
   * Typed as plain View, so any view class with id line satisfies the lookup.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView messageTime;

  @NonNull
  public final RelativeLayout textContainer;

  private PushMessageListItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView image,
      @NonNull View line, @NonNull TextView messageText, @NonNull TextView messageTime,
      @NonNull RelativeLayout textContainer) {
    this.rootView = rootView;
    this.image = image;
    this.line = line;
    this.messageText = messageText;
    this.messageTime = messageTime;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushMessageListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushMessageListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added to parent only when asked; attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.push_message_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushMessageListItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // Lookups stop at the first absent id, which is reported by its resource name, e.g.
    // com.renvabex.tochki:id/message_time.
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      // Resource ids use underscores, such as message_text, while the fields use camel case, such
      // as messageText.
      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.message_time;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      // text_container is checked last, so it is reported only when image, line, message_text and
      // message_time all exist.
      id = R.id.text_container;
      RelativeLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      // The cast needs a RelativeLayout root; any other root type throws ClassCastException.
      return new PushMessageListItemBinding((RelativeLayout) rootView, image, line, messageText,
          messageTime, textContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
