/*
 * Binds the views of the activity_task layout to typed fields, so callers reach each child view
 * without doing their own id lookups. The inflate overloads turn the layout resource into a view
 * tree and pass its root to bind. bind looks up each required id in turn, wraps the included
 * layouts in their own binding classes, and hands every result to the private constructor. A
 * lookup that returns null stops bind at once and ends in a NullPointerException naming that id,
 * so a caller only ever gets a binding whose fields are all set. The root must be a
 * RelativeLayout, and getRoot returns it.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvabex.tochki.R;

/**
 * Holds one final reference per bound view. The constructor sets each of them once and nothing
 * reassigns them, so a binding stays tied to the single view tree it was built from.
 */
public final class ActivityTaskBinding implements ViewBinding {
  /**
   * Kept private and typed as RelativeLayout because bind casts the root to this type and getRoot
   * returns it. The top element of the layout must therefore be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as the androidx Toolbar, so the element under this id must be that class and not the
   * platform Toolbar. Otherwise the assignment in bind fails with a cast error.
   */
  @NonNull
  public final Toolbar actionbar;

  @NonNull
  public final Button btAddNewPhoto;

  /**
   * Declared as a TextView rather than a Button, as are btTaskDone and btTaskEmpty. Changing the
   * element type in the layout means changing this field, the constructor parameter and the bind
   * variable together.
   */
  @NonNull
  public final TextView btTaskCancel;

  @NonNull
  public final TextView btTaskDone;

  @NonNull
  public final TextView btTaskEmpty;

  @NonNull
  public final ConstraintLayout clContent;

  @NonNull
  public final ConstraintLayout clRadioButtons;

  @NonNull
  public final ConstraintLayout clRadioButtonsContent;

  @NonNull
  public final ConstraintLayout clTaskEdit;

  @NonNull
  public final ConstraintLayout clTaskResult;

  @NonNull
  public final ConstraintLayout clTaskView;

  @NonNull
  public final ConstraintLayout clTasksGroupView;

  @NonNull
  public final ConstraintLayout clTitle;

  @NonNull
  public final ConstraintLayout clTitleTask;

  @NonNull
  public final ConstraintLayout clTitleVendor;

  @NonNull
  public final TextInputEditText etResult;

  @NonNull
  public final TextInputEditText etTaskName;

  /**
   * Included layouts are stored as their own binding objects rather than raw views. inEventType
   * and inTaskType share the ViewCustomDropDownBinding type but wrap different roots found by
   * different ids.
   */
  @NonNull
  public final ViewCustomDropDownBinding inEventType;

  /**
   * A ViewFooterWithButtonsBinding is held here instead of a View, so views inside the included
   * footer are reached through this nested binding and not through a fresh lookup on the root.
   */
  @NonNull
  public final ViewFooterWithButtonsBinding inFooter;

  @NonNull
  public final ViewCustomDropDownBinding inTaskType;

  /**
   * Six fields here share PropertyValueTileBinding. Each wraps a separate included root found by
   * its own id, so one tile layout appears six times with independent views.
   */
  @NonNull
  public final PropertyValueTileBinding inViewEventType;

  @NonNull
  public final PropertyValueTileBinding inViewTaskDateTime;

  @NonNull
  public final PropertyValueTileBinding inViewTaskName;

  @NonNull
  public final PropertyValueTileBinding inViewTaskResultComments;

  @NonNull
  public final PropertyValueTileBinding inViewTaskResultDistance;

  @NonNull
  public final PropertyValueTileBinding inViewTaskType;

  @NonNull
  public final ImageView ivAddPhoto;

  @NonNull
  public final ImageView ivOpenVendor;

  @NonNull
  public final ImageView ivPhoto;

  /**
   * Typed as plain View, like the four v-prefixed fields at the end. Only View methods such as
   * visibility or click listeners are available on them without a cast.
   */
  @NonNull
  public final View line;

  /**
   * Typed as ConstraintLayout despite its prefix, like llTaskContent. The field type follows the
   * layout element, not the name.
   */
  @NonNull
  public final ConstraintLayout llPhotos;

  @NonNull
  public final ConstraintLayout llTaskContent;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final TextView photosTitle;

  @NonNull
  public final LinearLayout rootGroup2;

  /**
   * Only the RecyclerView references are kept here. This class sets no adapter or layout manager
   * on rvEvents or rvPhotos.
   */
  @NonNull
  public final RecyclerView rvEvents;

  @NonNull
  public final RecyclerView rvPhotos;

  @NonNull
  public final Space spRadioComment;

  @NonNull
  public final TextInputLayout tilName;

  @NonNull
  public final TextInputLayout tilResult;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDoneTime;

  @NonNull
  public final TextView tvRadioComment;

  @NonNull
  public final TextView tvSeparatorResult;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitleVendorName;

  @NonNull
  public final TextView tvUnPlanned;

  @NonNull
  public final TextView tvVendorAddress;

  @NonNull
  public final View vAddPhotoForeground;

  @NonNull
  public final View vLineUnderTask;

  @NonNull
  public final View vVendorForeground;

  @NonNull
  public final View vVendorPhotoForeground;

  /**
   * Private, so instances come only from bind. The argument order must match the call in bind
   * exactly. Long runs of parameters share a type, such as the ConstraintLayouts, so a swapped
   * pair would still compile and silently bind the wrong view.
   */
  private ActivityTaskBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar actionbar,
      @NonNull Button btAddNewPhoto, @NonNull TextView btTaskCancel, @NonNull TextView btTaskDone,
      @NonNull TextView btTaskEmpty, @NonNull ConstraintLayout clContent,
      @NonNull ConstraintLayout clRadioButtons, @NonNull ConstraintLayout clRadioButtonsContent,
      @NonNull ConstraintLayout clTaskEdit, @NonNull ConstraintLayout clTaskResult,
      @NonNull ConstraintLayout clTaskView, @NonNull ConstraintLayout clTasksGroupView,
      @NonNull ConstraintLayout clTitle, @NonNull ConstraintLayout clTitleTask,
      @NonNull ConstraintLayout clTitleVendor, @NonNull TextInputEditText etResult,
      @NonNull TextInputEditText etTaskName, @NonNull ViewCustomDropDownBinding inEventType,
      @NonNull ViewFooterWithButtonsBinding inFooter, @NonNull ViewCustomDropDownBinding inTaskType,
      @NonNull PropertyValueTileBinding inViewEventType,
      @NonNull PropertyValueTileBinding inViewTaskDateTime,
      @NonNull PropertyValueTileBinding inViewTaskName,
      @NonNull PropertyValueTileBinding inViewTaskResultComments,
      @NonNull PropertyValueTileBinding inViewTaskResultDistance,
      @NonNull PropertyValueTileBinding inViewTaskType, @NonNull ImageView ivAddPhoto,
      @NonNull ImageView ivOpenVendor, @NonNull ImageView ivPhoto, @NonNull View line,
      @NonNull ConstraintLayout llPhotos, @NonNull ConstraintLayout llTaskContent,
      @NonNull NestedScrollView nestedScrollView, @NonNull TextView photosTitle,
      @NonNull LinearLayout rootGroup2, @NonNull RecyclerView rvEvents,
      @NonNull RecyclerView rvPhotos, @NonNull Space spRadioComment,
      @NonNull TextInputLayout tilName, @NonNull TextInputLayout tilResult, @NonNull TextView tvDate,
      @NonNull TextView tvDoneTime, @NonNull TextView tvRadioComment,
      @NonNull TextView tvSeparatorResult, @NonNull TextView tvTime,
      @NonNull TextView tvTitleVendorName, @NonNull TextView tvUnPlanned,
      @NonNull TextView tvVendorAddress, @NonNull View vAddPhotoForeground,
      @NonNull View vLineUnderTask, @NonNull View vVendorForeground,
      @NonNull View vVendorPhotoForeground) {
    // Plain assignments with no null checks. The values are non-null only because bind stops at
    // the first null lookup before it reaches this constructor.
    this.rootView = rootView;
    this.actionbar = actionbar;
    this.btAddNewPhoto = btAddNewPhoto;
    this.btTaskCancel = btTaskCancel;
    this.btTaskDone = btTaskDone;
    this.btTaskEmpty = btTaskEmpty;
    this.clContent = clContent;
    this.clRadioButtons = clRadioButtons;
    this.clRadioButtonsContent = clRadioButtonsContent;
    this.clTaskEdit = clTaskEdit;
    this.clTaskResult = clTaskResult;
    this.clTaskView = clTaskView;
    this.clTasksGroupView = clTasksGroupView;
    this.clTitle = clTitle;
    this.clTitleTask = clTitleTask;
    this.clTitleVendor = clTitleVendor;
    this.etResult = etResult;
    this.etTaskName = etTaskName;
    this.inEventType = inEventType;
    this.inFooter = inFooter;
    this.inTaskType = inTaskType;
    this.inViewEventType = inViewEventType;
    this.inViewTaskDateTime = inViewTaskDateTime;
    this.inViewTaskName = inViewTaskName;
    this.inViewTaskResultComments = inViewTaskResultComments;
    this.inViewTaskResultDistance = inViewTaskResultDistance;
    this.inViewTaskType = inViewTaskType;
    this.ivAddPhoto = ivAddPhoto;
    this.ivOpenVendor = ivOpenVendor;
    this.ivPhoto = ivPhoto;
    this.line = line;
    this.llPhotos = llPhotos;
    this.llTaskContent = llTaskContent;
    this.nestedScrollView = nestedScrollView;
    this.photosTitle = photosTitle;
    this.rootGroup2 = rootGroup2;
    this.rvEvents = rvEvents;
    this.rvPhotos = rvPhotos;
    this.spRadioComment = spRadioComment;
    this.tilName = tilName;
    this.tilResult = tilResult;
    this.tvDate = tvDate;
    this.tvDoneTime = tvDoneTime;
    this.tvRadioComment = tvRadioComment;
    this.tvSeparatorResult = tvSeparatorResult;
    this.tvTime = tvTime;
    this.tvTitleVendorName = tvTitleVendorName;
    this.tvUnPlanned = tvUnPlanned;
    this.tvVendorAddress = tvVendorAddress;
    this.vAddPhotoForeground = vAddPhotoForeground;
    this.vLineUnderTask = vLineUnderTask;
    this.vVendorForeground = vVendorForeground;
    this.vVendorPhotoForeground = vVendorPhotoForeground;
  }

  /**
   * Returns the same root that bind received, narrowed to RelativeLayout as the ViewBinding
   * interface allows through a covariant return.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. The returned root has no parent, and the caller must
   * place it in a hierarchy.
   */
  @NonNull
  public static ActivityTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the three-argument overload with a null parent and false. The guard on
    // attachToParent then skips addView, so the null parent is never dereferenced.
    return inflate(inflater, null, false);
  }

  /**
   * A supplied parent is used for the root's layout parameters, and attachToParent decides whether
   * the root is then added to it. When attachToParent is true, parent must be non-null because
   * addView is called on it.
   */
  @NonNull
  public static ActivityTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching the root, so it returns the layout's own
    // root and not parent. With true, it would return parent, and bind would search and cast the
    // wrong view.
    View root = inflater.inflate(R.layout.activity_task, parent, false);
    if (attachToParent) {
      // The one-argument addView appends the root after parent's existing children.
      parent.addView(root);
    }
    // Every inflate path ends in bind. A layout missing any required id therefore fails here with
    // bind's exception, not later when a field is used.
    return bind(root);
  }

  /**
   * Accepts a tree that was already inflated elsewhere as well as one from inflate. It does no
   * inflation itself and only looks up ids within rootView.
   */
  @NonNull
  public static ActivityTaskBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets each failed lookup jump past the constructor call to the error path
    // while id still holds the failing id. The success path leaves only through the return inside
    // the block.
    missingId: {
      // Lookups run in a fixed order and stop at the first null, so only one missing view is
      // reported. For example, if both actionbar and tvDate were absent, the message would name
      // actionbar alone.
      id = R.id.actionbar;
      Toolbar actionbar = ViewBindings.findChildViewById(rootView, id);
      if (actionbar == null) {
        break missingId;
      }

      // findChildViewById returns whatever type the variable asks for. A view that has this id but
      // a different class therefore fails with a ClassCastException at this assignment, not
      // through the missing-view path.
      id = R.id.bt_add_new_photo;
      Button btAddNewPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btAddNewPhoto == null) {
        break missingId;
      }

      id = R.id.btTaskCancel;
      TextView btTaskCancel = ViewBindings.findChildViewById(rootView, id);
      if (btTaskCancel == null) {
        break missingId;
      }

      id = R.id.btTaskDone;
      TextView btTaskDone = ViewBindings.findChildViewById(rootView, id);
      if (btTaskDone == null) {
        break missingId;
      }

      id = R.id.btTaskEmpty;
      TextView btTaskEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btTaskEmpty == null) {
        break missingId;
      }

      id = R.id.clContent;
      ConstraintLayout clContent = ViewBindings.findChildViewById(rootView, id);
      if (clContent == null) {
        break missingId;
      }

      id = R.id.clRadioButtons;
      ConstraintLayout clRadioButtons = ViewBindings.findChildViewById(rootView, id);
      if (clRadioButtons == null) {
        break missingId;
      }

      id = R.id.clRadioButtonsContent;
      ConstraintLayout clRadioButtonsContent = ViewBindings.findChildViewById(rootView, id);
      if (clRadioButtonsContent == null) {
        break missingId;
      }

      id = R.id.clTaskEdit;
      ConstraintLayout clTaskEdit = ViewBindings.findChildViewById(rootView, id);
      if (clTaskEdit == null) {
        break missingId;
      }

      id = R.id.clTaskResult;
      ConstraintLayout clTaskResult = ViewBindings.findChildViewById(rootView, id);
      if (clTaskResult == null) {
        break missingId;
      }

      id = R.id.clTaskView;
      ConstraintLayout clTaskView = ViewBindings.findChildViewById(rootView, id);
      if (clTaskView == null) {
        break missingId;
      }

      id = R.id.clTasksGroupView;
      ConstraintLayout clTasksGroupView = ViewBindings.findChildViewById(rootView, id);
      if (clTasksGroupView == null) {
        break missingId;
      }

      id = R.id.clTitle;
      ConstraintLayout clTitle = ViewBindings.findChildViewById(rootView, id);
      if (clTitle == null) {
        break missingId;
      }

      id = R.id.clTitleTask;
      ConstraintLayout clTitleTask = ViewBindings.findChildViewById(rootView, id);
      if (clTitleTask == null) {
        break missingId;
      }

      id = R.id.clTitleVendor;
      ConstraintLayout clTitleVendor = ViewBindings.findChildViewById(rootView, id);
      if (clTitleVendor == null) {
        break missingId;
      }

      id = R.id.etResult;
      TextInputEditText etResult = ViewBindings.findChildViewById(rootView, id);
      if (etResult == null) {
        break missingId;
      }

      id = R.id.et_task_name;
      TextInputEditText etTaskName = ViewBindings.findChildViewById(rootView, id);
      if (etTaskName == null) {
        break missingId;
      }

      // For an include, the lookup returns the view that carries the include tag's id. That view
      // is taken as a plain View and wrapped in its binding on the next step.
      id = R.id.in_event_type;
      View inEventType = ViewBindings.findChildViewById(rootView, id);
      if (inEventType == null) {
        break missingId;
      }
      // The nested binding is built right after its root is found, so its own setup runs before
      // the remaining ids in this block are checked.
      ViewCustomDropDownBinding binding_inEventType = ViewCustomDropDownBinding.bind(inEventType);

      id = R.id.inFooter;
      View inFooter = ViewBindings.findChildViewById(rootView, id);
      if (inFooter == null) {
        break missingId;
      }
      // The raw inFooter view and its wrapper binding_inFooter are kept apart by name. Only the
      // wrapper reaches the constructor.
      ViewFooterWithButtonsBinding binding_inFooter = ViewFooterWithButtonsBinding.bind(inFooter);

      id = R.id.inTaskType;
      View inTaskType = ViewBindings.findChildViewById(rootView, id);
      if (inTaskType == null) {
        break missingId;
      }
      ViewCustomDropDownBinding binding_inTaskType = ViewCustomDropDownBinding.bind(inTaskType);

      id = R.id.inViewEventType;
      View inViewEventType = ViewBindings.findChildViewById(rootView, id);
      if (inViewEventType == null) {
        break missingId;
      }
      // Each tile binding is built from a different root, because one view carries one id. The six
      // bindings share a type but never share views.
      PropertyValueTileBinding binding_inViewEventType = PropertyValueTileBinding.bind(inViewEventType);

      id = R.id.inViewTaskDateTime;
      View inViewTaskDateTime = ViewBindings.findChildViewById(rootView, id);
      if (inViewTaskDateTime == null) {
        break missingId;
      }
      PropertyValueTileBinding binding_inViewTaskDateTime = PropertyValueTileBinding.bind(inViewTaskDateTime);

      id = R.id.inViewTaskName;
      View inViewTaskName = ViewBindings.findChildViewById(rootView, id);
      if (inViewTaskName == null) {
        break missingId;
      }
      PropertyValueTileBinding binding_inViewTaskName = PropertyValueTileBinding.bind(inViewTaskName);

      id = R.id.inViewTaskResultComments;
      View inViewTaskResultComments = ViewBindings.findChildViewById(rootView, id);
      if (inViewTaskResultComments == null) {
        break missingId;
      }
      PropertyValueTileBinding binding_inViewTaskResultComments = PropertyValueTileBinding.bind(inViewTaskResultComments);

      id = R.id.inViewTaskResultDistance;
      View inViewTaskResultDistance = ViewBindings.findChildViewById(rootView, id);
      if (inViewTaskResultDistance == null) {
        break missingId;
      }
      PropertyValueTileBinding binding_inViewTaskResultDistance = PropertyValueTileBinding.bind(inViewTaskResultDistance);

      id = R.id.inViewTaskType;
      View inViewTaskType = ViewBindings.findChildViewById(rootView, id);
      if (inViewTaskType == null) {
        break missingId;
      }
      PropertyValueTileBinding binding_inViewTaskType = PropertyValueTileBinding.bind(inViewTaskType);

      id = R.id.ivAddPhoto;
      ImageView ivAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivAddPhoto == null) {
        break missingId;
      }

      id = R.id.ivOpenVendor;
      ImageView ivOpenVendor = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenVendor == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      // Typed as View, so any element class with this id is accepted here.
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.llPhotos;
      ConstraintLayout llPhotos = ViewBindings.findChildViewById(rootView, id);
      if (llPhotos == null) {
        break missingId;
      }

      id = R.id.llTaskContent;
      ConstraintLayout llTaskContent = ViewBindings.findChildViewById(rootView, id);
      if (llTaskContent == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.photos_title;
      TextView photosTitle = ViewBindings.findChildViewById(rootView, id);
      if (photosTitle == null) {
        break missingId;
      }

      // The only LinearLayout lookup. A different element under this id fails at this assignment,
      // not by breaking to missingId.
      id = R.id.rootGroup2;
      LinearLayout rootGroup2 = ViewBindings.findChildViewById(rootView, id);
      if (rootGroup2 == null) {
        break missingId;
      }

      id = R.id.rvEvents;
      RecyclerView rvEvents = ViewBindings.findChildViewById(rootView, id);
      if (rvEvents == null) {
        break missingId;
      }

      id = R.id.rvPhotos;
      RecyclerView rvPhotos = ViewBindings.findChildViewById(rootView, id);
      if (rvPhotos == null) {
        break missingId;
      }

      id = R.id.spRadioComment;
      Space spRadioComment = ViewBindings.findChildViewById(rootView, id);
      if (spRadioComment == null) {
        break missingId;
      }

      // The TextInputLayout and the TextInputEditText inside it are looked up by separate ids.
      // Each must be present on its own.
      id = R.id.tilName;
      TextInputLayout tilName = ViewBindings.findChildViewById(rootView, id);
      if (tilName == null) {
        break missingId;
      }

      id = R.id.tilResult;
      TextInputLayout tilResult = ViewBindings.findChildViewById(rootView, id);
      if (tilResult == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_done_time;
      TextView tvDoneTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDoneTime == null) {
        break missingId;
      }

      id = R.id.tvRadioComment;
      TextView tvRadioComment = ViewBindings.findChildViewById(rootView, id);
      if (tvRadioComment == null) {
        break missingId;
      }

      id = R.id.tvSeparatorResult;
      TextView tvSeparatorResult = ViewBindings.findChildViewById(rootView, id);
      if (tvSeparatorResult == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitleVendorName;
      TextView tvTitleVendorName = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleVendorName == null) {
        break missingId;
      }

      id = R.id.tvUnPlanned;
      TextView tvUnPlanned = ViewBindings.findChildViewById(rootView, id);
      if (tvUnPlanned == null) {
        break missingId;
      }

      id = R.id.tvVendorAddress;
      TextView tvVendorAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvVendorAddress == null) {
        break missingId;
      }

      id = R.id.vAddPhotoForeground;
      View vAddPhotoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vAddPhotoForeground == null) {
        break missingId;
      }

      id = R.id.vLineUnderTask;
      View vLineUnderTask = ViewBindings.findChildViewById(rootView, id);
      if (vLineUnderTask == null) {
        break missingId;
      }

      id = R.id.vVendorForeground;
      View vVendorForeground = ViewBindings.findChildViewById(rootView, id);
      if (vVendorForeground == null) {
        break missingId;
      }

      // The last lookup. Getting past this check means every required id was found.
      id = R.id.vVendorPhotoForeground;
      View vVendorPhotoForeground = ViewBindings.findChildViewById(rootView, id);
      if (vVendorPhotoForeground == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs only after every lookup has passed. A root of another type
      // therefore fails with a ClassCastException rather than the missing-view message.
      return new ActivityTaskBinding((RelativeLayout) rootView, actionbar, btAddNewPhoto,
          btTaskCancel, btTaskDone, btTaskEmpty, clContent, clRadioButtons,
          clRadioButtonsContent, clTaskEdit, clTaskResult, clTaskView, clTasksGroupView, clTitle,
          clTitleTask, clTitleVendor, etResult, etTaskName, binding_inEventType, binding_inFooter,
          binding_inTaskType, binding_inViewEventType, binding_inViewTaskDateTime,
          binding_inViewTaskName, binding_inViewTaskResultComments,
          binding_inViewTaskResultDistance, binding_inViewTaskType, ivAddPhoto, ivOpenVendor,
          ivPhoto, line, llPhotos, llTaskContent, nestedScrollView, photosTitle, rootGroup2,
          rvEvents, rvPhotos, spRadioComment, tilName, tilResult, tvDate, tvDoneTime,
          tvRadioComment, tvSeparatorResult, tvTime, tvTitleVendorName, tvUnPlanned,
          tvVendorAddress, vAddPhotoForeground, vLineUnderTask, vVendorForeground,
          vVendorPhotoForeground);
    }
    // getResourceName gives the full "package:type/entry" name. For example, a missing toolbar
    // yields "com.renvabex.tochki:id/actionbar", so the message names the layout id rather than a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind or of either inflate overload get a
    // complete binding or an exception, never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
