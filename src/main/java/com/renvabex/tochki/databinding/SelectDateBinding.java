/*
 * Binds the select_date layout, whose only required child is a CalendarView. inflate creates the
 * layout and bind finds cvCalendar by id, throwing with its resource name if it is absent. The
 * private constructor then stores it with the ConstraintLayout root.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class SelectDateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CalendarView cvCalendar;

  private SelectDateBinding(@NonNull ConstraintLayout rootView, @NonNull CalendarView cvCalendar) {
    this.rootView = rootView;
    this.cvCalendar = cvCalendar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root. A true attachToParent with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.select_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectDateBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so the exception after the block can name it. With a single
    // lookup, it is always R.id.cvCalendar when the throw is reached.
    int id;
    missingId: {
      id = R.id.cvCalendar;
      CalendarView cvCalendar = ViewBindings.findChildViewById(rootView, id);
      if (cvCalendar == null) {
        break missingId;
      }

      return new SelectDateBinding((ConstraintLayout) rootView, cvCalendar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
