/*
 * Gives typed access to the seven child views of the bottom_dialog_todo_list_context layout: five
 * text views and two plain views. The inflate overloads inflate the layout and pass its root to
 * bind. bind finds each child by ID and builds the binding through the private constructor. If any
 * of them is absent, bind throws NullPointerException naming it, so every field of a returned
 * binding is non-null.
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

public final class BottomDialogTodoListContextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvCheckboxGroupByClients;

  @NonNull
  public final TextView tvSortByDistance;

  @NonNull
  public final TextView tvSortByFact;

  @NonNull
  public final TextView tvSortByPlan;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vLineMenuSeparator;

  @NonNull
  public final View vLineTitle;

  /**
   * Only bind calls this, after each of the seven lookups succeeded.
   */
  private BottomDialogTodoListContextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvCheckboxGroupByClients, @NonNull TextView tvSortByDistance,
      @NonNull TextView tvSortByFact, @NonNull TextView tvSortByPlan, @NonNull TextView tvTitle,
      @NonNull View vLineMenuSeparator, @NonNull View vLineTitle) {
    this.rootView = rootView;
    this.tvCheckboxGroupByClients = tvCheckboxGroupByClients;
    this.tvSortByDistance = tvSortByDistance;
    this.tvSortByFact = tvSortByFact;
    this.tvSortByPlan = tvSortByPlan;
    this.tvTitle = tvTitle;
    this.vLineMenuSeparator = vLineMenuSeparator;
    this.vLineTitle = vLineTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogTodoListContextBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is created detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogTodoListContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the returned view as the layout root; attaching, if asked, happens on the
    // next line and needs a non-null parent.
    View root = inflater.inflate(R.layout.bottom_dialog_todo_list_context, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogTodoListContextBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so the code after the labeled block can name the view
    // that was missing.
    int id;
    missingId: {
      // The layout uses snake_case IDs for these rows while the fields are camelCase; renaming an
      // ID in the layout changes which R.id constant this line must use.
      id = R.id.tv_checkbox_group_by_clients;
      TextView tvCheckboxGroupByClients = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckboxGroupByClients == null) {
        break missingId;
      }

      id = R.id.tv_sort_by_distance;
      TextView tvSortByDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvSortByDistance == null) {
        break missingId;
      }

      id = R.id.tv_sort_by_fact;
      TextView tvSortByFact = ViewBindings.findChildViewById(rootView, id);
      if (tvSortByFact == null) {
        break missingId;
      }

      id = R.id.tv_sort_by_plan;
      TextView tvSortByPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvSortByPlan == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vLineMenuSeparator;
      View vLineMenuSeparator = ViewBindings.findChildViewById(rootView, id);
      if (vLineMenuSeparator == null) {
        break missingId;
      }

      id = R.id.vLineTitle;
      View vLineTitle = ViewBindings.findChildViewById(rootView, id);
      if (vLineTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the cast throws ClassCastException if
      // the layout root is some other view type.
      return new BottomDialogTodoListContextBinding((ConstraintLayout) rootView,
          tvCheckboxGroupByClients, tvSortByDistance, tvSortByFact, tvSortByPlan, tvTitle,
          vLineMenuSeparator, vLineTitle);
    }
    // For example, if vLineTitle were the only view missing, the six earlier lookups succeed, id
    // stays R.id.vLineTitle, and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
