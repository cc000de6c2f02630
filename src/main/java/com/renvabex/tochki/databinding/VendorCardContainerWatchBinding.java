/*
 * Gives typed access to the views of the vendor watch-card layout, whose root is a ScrollView.
 * Each inflate overload ends in bind, which finds ten required child views by id in a fixed order.
 * bind either builds the binding from all of them or throws, naming the first id it could not
 * find. The private constructor only stores the references.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class VendorCardContainerWatchBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to ScrollView, so any other root type fails.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btAddNewContact;

  @NonNull
  public final Button btAddNewPhoto;

  @NonNull
  public final LinearLayout contacts;

  @NonNull
  public final TextView contactsTitle;

  @NonNull
  public final TextView photosTitle;

  /**
   * Only the view reference is held. No adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView rvPhotos;

  @NonNull
  public final TextView tvClassificationTitle;

  @NonNull
  public final LinearLayout vendorClassificationList;

  @NonNull
  public final LinearLayout vendorInfoList;

  @NonNull
  public final LinearLayout watchVendorContainer;

  private VendorCardContainerWatchBinding(@NonNull ScrollView rootView,
      @NonNull Button btAddNewContact, @NonNull Button btAddNewPhoto, @NonNull LinearLayout contacts,
      @NonNull TextView contactsTitle, @NonNull TextView photosTitle, @NonNull RecyclerView rvPhotos,
      @NonNull TextView tvClassificationTitle, @NonNull LinearLayout vendorClassificationList,
      @NonNull LinearLayout vendorInfoList, @NonNull LinearLayout watchVendorContainer) {
    this.rootView = rootView;
    this.btAddNewContact = btAddNewContact;
    this.btAddNewPhoto = btAddNewPhoto;
    this.contacts = contacts;
    this.contactsTitle = contactsTitle;
    this.photosTitle = photosTitle;
    this.rvPhotos = rvPhotos;
    this.tvClassificationTitle = tvClassificationTitle;
    this.vendorClassificationList = vendorClassificationList;
    this.vendorInfoList = vendorInfoList;
    this.watchVendorContainer = watchVendorContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static VendorCardContainerWatchBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: nothing is attached and the root's XML layout parameters
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VendorCardContainerWatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only resolves layout parameters here. Attaching is done separately below and
    // needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.vendor_card_container_watch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VendorCardContainerWatchBinding bind(@NonNull View rootView) {
    // Always holds the last id looked up, which after a break is the missing one.
    int id;
    missingId: {
      // Each lookup must succeed before the next runs. A layout that lacks several of these views
      // reports only the first in this order.
      id = R.id.bt_add_new_contact;
      Button btAddNewContact = ViewBindings.findChildViewById(rootView, id);
      if (btAddNewContact == null) {
        break missingId;
      }

      id = R.id.bt_add_new_photo;
      Button btAddNewPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btAddNewPhoto == null) {
        break missingId;
      }

      id = R.id.contacts;
      LinearLayout contacts = ViewBindings.findChildViewById(rootView, id);
      if (contacts == null) {
        break missingId;
      }

      id = R.id.contacts_title;
      TextView contactsTitle = ViewBindings.findChildViewById(rootView, id);
      if (contactsTitle == null) {
        break missingId;
      }

      id = R.id.photos_title;
      TextView photosTitle = ViewBindings.findChildViewById(rootView, id);
      if (photosTitle == null) {
        break missingId;
      }

      id = R.id.rvPhotos;
      RecyclerView rvPhotos = ViewBindings.findChildViewById(rootView, id);
      if (rvPhotos == null) {
        break missingId;
      }

      id = R.id.tv_classification_title;
      TextView tvClassificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClassificationTitle == null) {
        break missingId;
      }

      id = R.id.vendor_classification_list;
      LinearLayout vendorClassificationList = ViewBindings.findChildViewById(rootView, id);
      if (vendorClassificationList == null) {
        break missingId;
      }

      id = R.id.vendor_info_list;
      LinearLayout vendorInfoList = ViewBindings.findChildViewById(rootView, id);
      if (vendorInfoList == null) {
        break missingId;
      }

      // findChildViewById searches below rootView, so this container must be a descendant of the
      // ScrollView, not the root itself.
      id = R.id.watch_vendor_container;
      LinearLayout watchVendorContainer = ViewBindings.findChildViewById(rootView, id);
      if (watchVendorContainer == null) {
        break missingId;
      }

      // Casting rootView to ScrollView throws ClassCastException if the root is a different type.
      return new VendorCardContainerWatchBinding((ScrollView) rootView, btAddNewContact, btAddNewPhoto,
          contacts, contactsTitle, photosTitle, rvPhotos, tvClassificationTitle,
          vendorClassificationList, vendorInfoList, watchVendorContainer);
    }
    // Converts the missing id to its resource name to make the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
