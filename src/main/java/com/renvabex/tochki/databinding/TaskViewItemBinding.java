/*
 * Declares the data-binding holder for the task_view_item layout: six final view fields and static
 * factories, with a subclass supplying the binding logic. Every inflate overload funnels into
 * ViewDataBinding.inflateInternal with the same layout ID. Both bind overloads funnel into
 * ViewDataBinding.bind. The overloads without a component fill in
 * DataBindingUtil.getDefaultComponent().
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;

public abstract class TaskViewItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ConstraintLayout taskInfoItem;

  @NonNull
  public final TextView textValue;

  @NonNull
  public final TextView titleValue;

  @NonNull
  public final View topLine;

  /**
   * Protected, so only subclasses build it; _bindingComponent, _root and _localFieldCount go
   * unchanged to ViewDataBinding, and the six views are stored as given.
   */
  protected TaskViewItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView email, ImageView icon, ConstraintLayout taskInfoItem, TextView textValue,
      TextView titleValue, View topLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.email = email;
    this.icon = icon;
    this.taskInfoItem = taskInfoItem;
    this.textValue = textValue;
    this.titleValue = titleValue;
    this.topLine = topLine;
  }

  @NonNull
  public static TaskViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot is handled by the library call itself, so unlike the view-binding classes there
    // is no separate addView step.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout ID is fixed here; only the inflater, parent, attach flag and component vary
    // between calls.
    return ViewDataBinding.<TaskViewItemBinding>inflateInternal(inflater, R.layout.task_view_item, root, attachToRoot, component);
  }

  @NonNull
  public static TaskViewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent and without attaching, so the root gets no layout params from a
    // parent.
    return ViewDataBinding.<TaskViewItemBinding>inflateInternal(inflater, R.layout.task_view_item, null, false, component);
  }

  public static TaskViewItemBinding bind(@NonNull View view) {
    // Same as the two-argument form with the default component filled in.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TaskViewItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (TaskViewItemBinding)bind(component, view, R.layout.task_view_item);
  }
}
