/*
 * Gives typed access to the views of the bottom_dialog_map_and_task layout: inflate builds the
 * tree and passes its root to bind, which finds each required child by id and throws if any is
 * absent. Three of the children are included layouts, and each is wrapped by calling that layout's
 * own binding bind on the found view. All fields are final and set once in the private
 * constructor, so instances come only from inflate or bind.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

import org.osmdroid.views.MapView;

public final class BottomDialogMapAndTaskBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DragHandleForMapBinding inDragHandle;

  @NonNull
  public final FabForMapBinding inFab;

  @NonNull
  public final FabForMapWarnBinding inFabWarn;

  @NonNull
  public final MapView osmMap;

  private BottomDialogMapAndTaskBinding(@NonNull ConstraintLayout rootView,
      @NonNull DragHandleForMapBinding inDragHandle, @NonNull FabForMapBinding inFab,
      @NonNull FabForMapWarnBinding inFabWarn, @NonNull MapView osmMap) {
    this.rootView = rootView;
    this.inDragHandle = inDragHandle;
    this.inFab = inFab;
    this.inFabWarn = inFabWarn;
    this.osmMap = osmMap;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogMapAndTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout attributes are not turned into LayoutParams, and the
    // view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogMapAndTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout attributes become LayoutParams, while false stops the
    // inflater from attaching it, so the addView below is the only attach.
    View root = inflater.inflate(R.layout.bottom_dialog_map_and_task, parent, false);
    // A true flag needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogMapAndTaskBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.inDragHandle;
      View inDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (inDragHandle == null) {
        break missingId;
      }
      // The included layout is bound at once, so a view missing inside it fails before inFab and
      // the later ids are checked.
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
      MapView osmMap = ViewBindings.findChildViewById(rootView, id);
      if (osmMap == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless rootView is a ConstraintLayout.
      return new BottomDialogMapAndTaskBinding((ConstraintLayout) rootView, binding_inDragHandle,
          binding_inFab, binding_inFabWarn, osmMap);
    }
    // id holds the last id tried: if inDragHandle is found but inFab is not, id is R.id.inFab and
    // getResourceName yields a name of the form package:id/inFab for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
