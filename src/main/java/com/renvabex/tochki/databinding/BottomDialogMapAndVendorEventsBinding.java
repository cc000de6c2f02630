/*
 * Binds the bottom_dialog_map_and_vendor_events layout, which has a map, an event list, a title
 * and two divider views, to typed fields. inflate creates the tree and always ends in bind, which
 * looks up eight children in a fixed order and builds the binding only when every one is found.
 * The three included layouts get their own bindings, nested as fields here. The private
 * constructor only stores what bind found, so every public field is non-null once an instance
 * exists.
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

import org.osmdroid.views.MapView;

public final class BottomDialogMapAndVendorEventsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Held as a plain View, so any view class with this id is accepted.
   */
  @NonNull
  public final View bottomLine;

  @NonNull
  public final DragHandleForMapBinding inDragHandle;

  @NonNull
  public final FabForMapBinding inFab;

  @NonNull
  public final FabForMapWarnBinding inFabWarn;

  @NonNull
  public final MapView osmMap;

  @NonNull
  public final RecyclerView rvEvents;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vLineUnderMap;

  private BottomDialogMapAndVendorEventsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomLine, @NonNull DragHandleForMapBinding inDragHandle,
      @NonNull FabForMapBinding inFab, @NonNull FabForMapWarnBinding inFabWarn,
      @NonNull MapView osmMap, @NonNull RecyclerView rvEvents, @NonNull TextView tvTitle,
      @NonNull View vLineUnderMap) {
    this.rootView = rootView;
    this.bottomLine = bottomLine;
    this.inDragHandle = inDragHandle;
    this.inFab = inFab;
    this.inFabWarn = inFabWarn;
    this.osmMap = osmMap;
    this.rvEvents = rvEvents;
    this.tvTitle = tvTitle;
    this.vLineUnderMap = vLineUnderMap;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogMapAndVendorEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach, so the root carries no parent
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogMapAndVendorEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here and calling addView afterwards means the root is added at most once, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_dialog_map_and_vendor_events, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogMapAndVendorEventsBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Order of lookups: bottomLine, the three included layouts, osmMap, rvEvents, tvTitle,
    // vLineUnderMap; any failure after an included layout was bound drops that nested binding.
    missingId: {
      id = R.id.bottomLine;
      View bottomLine = ViewBindings.findChildViewById(rootView, id);
      if (bottomLine == null) {
        break missingId;
      }

      id = R.id.inDragHandle;
      View inDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (inDragHandle == null) {
        break missingId;
      }
      DragHandleForMapBinding binding_inDragHandle = DragHandleForMapBinding.bind(inDragHandle);

      id = R.id.inFab;
      View inFab = ViewBindings.findChildViewById(rootView, id);
      if (inFab == null) {
        break missingId;
      }
      FabForMapBinding binding_inFab = FabForMapBinding.bind(inFab);

      id = R.id.inFabWarn;
      View inFabWarn = ViewBindings.findChildViewById(rootView, id);
      if (inFabWarn == null) {
        break missingId;
      }
      FabForMapWarnBinding binding_inFabWarn = FabForMapWarnBinding.bind(inFabWarn);

      id = R.id.osmMap;
      // findChildViewById is generic over the view type, so a child with this id that is not a
      // MapView fails here with ClassCastException rather than returning null.
      MapView osmMap = ViewBindings.findChildViewById(rootView, id);
      if (osmMap == null) {
        break missingId;
      }

      id = R.id.rvEvents;
      RecyclerView rvEvents = ViewBindings.findChildViewById(rootView, id);
      if (rvEvents == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vLineUnderMap;
      View vLineUnderMap = ViewBindings.findChildViewById(rootView, id);
      if (vLineUnderMap == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the root must be a ConstraintLayout or the
      // cast throws.
      return new BottomDialogMapAndVendorEventsBinding((ConstraintLayout) rootView, bottomLine,
          binding_inDragHandle, binding_inFab, binding_inFabWarn, osmMap, rvEvents, tvTitle,
          vLineUnderMap);
    }
    // For example, if only tvTitle is absent, id is R.id.tvTitle here and the message names that
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
