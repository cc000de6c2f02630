/*
 * Binds the bottom_dialog_set_coordinates_context layout, a divider, a value text and four menu
 * entries for choosing coordinates, to typed fields. inflate creates the tree and passes it to
 * bind, which finds each of the six children by id in a fixed order and throws with the resource
 * name of the first one absent. Only when all six are found does bind call the private
 * constructor, so every public field of a returned binding is non-null. The fields are final and
 * never reassigned.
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

public final class BottomDialogSetCoordinatesContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A plain View, so any view class carrying this id is accepted.
   */
  @NonNull
  public final View line;

  @NonNull
  public final TextView textValue;

  /**
   * Like the other three menu entries, it is only located here; bind sets no click listener on it.
   */
  @NonNull
  public final TextView tvMenuCoordinatesByAddress;

  @NonNull
  public final TextView tvMenuCoordinatesByCurrentLocation;

  @NonNull
  public final TextView tvMenuCoordinatesFromClipboard;

  @NonNull
  public final TextView tvMenuCoordinatesSelectOnMap;

  private BottomDialogSetCoordinatesContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull View line, @NonNull TextView textValue,
      @NonNull TextView tvMenuCoordinatesByAddress,
      @NonNull TextView tvMenuCoordinatesByCurrentLocation,
      @NonNull TextView tvMenuCoordinatesFromClipboard,
      @NonNull TextView tvMenuCoordinatesSelectOnMap) {
    this.rootView = rootView;
    this.line = line;
    this.textValue = textValue;
    this.tvMenuCoordinatesByAddress = tvMenuCoordinatesByAddress;
    this.tvMenuCoordinatesByCurrentLocation = tvMenuCoordinatesByCurrentLocation;
    this.tvMenuCoordinatesFromClipboard = tvMenuCoordinatesFromClipboard;
    this.tvMenuCoordinatesSelectOnMap = tvMenuCoordinatesSelectOnMap;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogSetCoordinatesContextBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false; the root keeps no parent LayoutParams and
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogSetCoordinatesContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater only uses parent to build LayoutParams, leaving the attach to
    // the branch below so the view is added at most once.
    View root = inflater.inflate(R.layout.bottom_dialog_set_coordinates_context, parent, false);
    // When true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogSetCoordinatesContextBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Order: line, textValue, then the menu entries by address, current location, clipboard and
    // map selection; any failure stops before the later ids are looked up.
    missingId: {
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.textValue;
      // The result is cast to TextView at this assignment, so a child with this id of another
      // class fails with ClassCastException instead of null.
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      id = R.id.tvMenuCoordinatesByAddress;
      TextView tvMenuCoordinatesByAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCoordinatesByAddress == null) {
        break missingId;
      }

      id = R.id.tvMenuCoordinatesByCurrentLocation;
      TextView tvMenuCoordinatesByCurrentLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCoordinatesByCurrentLocation == null) {
        break missingId;
      }

      id = R.id.tvMenuCoordinatesFromClipboard;
      TextView tvMenuCoordinatesFromClipboard = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCoordinatesFromClipboard == null) {
        break missingId;
      }

      id = R.id.tvMenuCoordinatesSelectOnMap;
      TextView tvMenuCoordinatesSelectOnMap = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuCoordinatesSelectOnMap == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the root must also be a ConstraintLayout or
      // this cast throws.
      return new BottomDialogSetCoordinatesContextBinding((ConstraintLayout) rootView, line,
          textValue, tvMenuCoordinatesByAddress, tvMenuCoordinatesByCurrentLocation,
          tvMenuCoordinatesFromClipboard, tvMenuCoordinatesSelectOnMap);
    }
    // For example, if the first five are found and tvMenuCoordinatesSelectOnMap is not, id is
    // R.id.tvMenuCoordinatesSelectOnMap and the message ends with a name of the form
    // package:id/tvMenuCoordinatesSelectOnMap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
