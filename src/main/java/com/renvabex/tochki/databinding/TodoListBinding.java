package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class TodoListBinding implements ViewBinding {
  /**
   * Returned by getRoot(); it is the same object as groupTasks because bind casts rootView for
   * both.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ConstraintLayout groupSelectRoute;

  /**
   * Not a child lookup: bind assigns the root view itself here, so this can never be missing once
   * the cast succeeds.
   */
  @NonNull
  public final LinearLayoutCompat groupTasks;

  @NonNull
  public final ImageView ivExpandSelectRoute;

  @NonNull
  public final RecyclerView rvTodoList;

  @NonNull
  public final Space spPadRoute;

  @NonNull
  public final Space spUnderGroupSelectRoute;

  @NonNull
  public final SwipeRefreshLayout srlPoolToRefresh;

  @NonNull
  public final TextView tvNoTasks;

  @NonNull
  public final TextView tvRouteComment;

  @NonNull
  public final TextView tvRouteName;

  @NonNull
  public final TextView tvRouteTotal;

  @NonNull
  public final View vUnderTrack;

  /**
   * Private, so bind is the only way to get an instance; the views are stored unchecked because
   * bind has already rejected nulls.
   */
  private TodoListBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ConstraintLayout groupSelectRoute, @NonNull LinearLayoutCompat groupTasks,
      @NonNull ImageView ivExpandSelectRoute, @NonNull RecyclerView rvTodoList,
      @NonNull Space spPadRoute, @NonNull Space spUnderGroupSelectRoute,
      @NonNull SwipeRefreshLayout srlPoolToRefresh, @NonNull TextView tvNoTasks,
      @NonNull TextView tvRouteComment, @NonNull TextView tvRouteName,
      @NonNull TextView tvRouteTotal, @NonNull View vUnderTrack) {
    this.rootView = rootView;
    this.groupSelectRoute = groupSelectRoute;
    this.groupTasks = groupTasks;
    this.ivExpandSelectRoute = ivExpandSelectRoute;
    this.rvTodoList = rvTodoList;
    this.spPadRoute = spPadRoute;
    this.spUnderGroupSelectRoute = spUnderGroupSelectRoute;
    this.srlPoolToRefresh = srlPoolToRefresh;
    this.tvNoTasks = tvNoTasks;
    this.tvRouteComment = tvRouteComment;
    this.tvRouteName = tvRouteName;
    this.tvRouteTotal = tvRouteTotal;
    this.vUnderTrack = vUnderTrack;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the layout root gets no parent-derived
   * layout params and is left detached.
   */
  @NonNull
  public static TodoListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here even when attaching means the parent is used only to build layout params,
    // and the returned view is the layout root rather than the parent; attaching is then done
    // explicitly below.
    View root = inflater.inflate(R.layout.todo_list, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if bind throws, the view stays added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose hierarchy holds these ids, not only views from inflate; a root that is
   * not a LinearLayoutCompat fails with ClassCastException at the groupTasks cast.
   */
  @NonNull
  public static TodoListBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept in `id`.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first view that is absent, so when several are
      // missing only the earliest one, here groupSelectRoute, is reported.
      id = R.id.groupSelectRoute;
      ConstraintLayout groupSelectRoute = ViewBindings.findChildViewById(rootView, id);
      if (groupSelectRoute == null) {
        break missingId;
      }

      // This cast comes after the groupSelectRoute check, so a missing groupSelectRoute is
      // reported as NullPointerException before a wrong root type is reported.
      LinearLayoutCompat groupTasks = (LinearLayoutCompat) rootView;

      id = R.id.ivExpandSelectRoute;
      ImageView ivExpandSelectRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandSelectRoute == null) {
        break missingId;
      }

      id = R.id.rvTodoList;
      RecyclerView rvTodoList = ViewBindings.findChildViewById(rootView, id);
      if (rvTodoList == null) {
        break missingId;
      }

      id = R.id.spPadRoute;
      Space spPadRoute = ViewBindings.findChildViewById(rootView, id);
      if (spPadRoute == null) {
        break missingId;
      }

      id = R.id.spUnderGroupSelectRoute;
      Space spUnderGroupSelectRoute = ViewBindings.findChildViewById(rootView, id);
      if (spUnderGroupSelectRoute == null) {
        break missingId;
      }

      id = R.id.srlPoolToRefresh;
      SwipeRefreshLayout srlPoolToRefresh = ViewBindings.findChildViewById(rootView, id);
      if (srlPoolToRefresh == null) {
        break missingId;
      }

      // The resource id is tv_no_tasks while the field is tvNoTasks, so renaming the id in the
      // layout means changing this line and not the field.
      id = R.id.tv_no_tasks;
      TextView tvNoTasks = ViewBindings.findChildViewById(rootView, id);
      if (tvNoTasks == null) {
        break missingId;
      }

      id = R.id.tvRouteComment;
      TextView tvRouteComment = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteComment == null) {
        break missingId;
      }

      id = R.id.tvRouteName;
      TextView tvRouteName = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteName == null) {
        break missingId;
      }

      id = R.id.tvRouteTotal;
      TextView tvRouteTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteTotal == null) {
        break missingId;
      }

      id = R.id.vUnderTrack;
      View vUnderTrack = ViewBindings.findChildViewById(rootView, id);
      if (vUnderTrack == null) {
        break missingId;
      }

      // Reached only after all eleven lookups return non-null; the repeated cast of rootView
      // cannot fail because the groupTasks cast already succeeded.
      return new TodoListBinding((LinearLayoutCompat) rootView, groupSelectRoute, groupTasks,
          ivExpandSelectRoute, rvTodoList, spPadRoute, spUnderGroupSelectRoute, srlPoolToRefresh,
          tvNoTasks, tvRouteComment, tvRouteName, tvRouteTotal, vUnderTrack);
    }
    // The message carries the full resource name. For example, it reads "Missing required view
    // with ID: com.renvabex.tochki:id/rvTodoList" when rvTodoList is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
