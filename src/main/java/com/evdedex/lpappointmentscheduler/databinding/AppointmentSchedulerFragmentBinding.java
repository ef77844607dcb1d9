/*
 * Holds typed references to the appointment scheduler screen: a header with date, title and close
 * button, the week views, the appointment RecyclerView, a divider and a confirm button. Both
 * inflate overloads funnel into bind, which looks up the children by id, treats the root as the
 * scheduler view and builds the holder through the private constructor. bind fails on the first
 * child it cannot find.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdedex.lpappointmentscheduler.R;
import com.evdedex.lpappointmentscheduler.views.CustomButton;
import com.evdedex.lpappointmentscheduler.views.CustomTextView;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekDayView;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView;

public final class AppointmentSchedulerFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView appointmentList;

  @NonNull
  public final ConstraintLayout appointmentSchedulerHeader;

  /**
   * Same object as the root view, not a separate child.
   */
  @NonNull
  public final ConstraintLayout appointmentSchedulerView;

  @NonNull
  public final LPAppointmentWeekView appointmentWeekView;

  @NonNull
  public final CustomButton buttonConfirm;

  @NonNull
  public final ImageView closeButton;

  /**
   * Typed as plain View, so any widget carrying this id satisfies the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final CustomTextView headerDate;

  @NonNull
  public final CustomTextView headerTitle;

  @NonNull
  public final CustomTextView weekDateView;

  @NonNull
  public final LPAppointmentWeekDayView weekView;

  private AppointmentSchedulerFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView appointmentList,
      @NonNull ConstraintLayout appointmentSchedulerHeader,
      @NonNull ConstraintLayout appointmentSchedulerView,
      @NonNull LPAppointmentWeekView appointmentWeekView, @NonNull CustomButton buttonConfirm,
      @NonNull ImageView closeButton, @NonNull View divider, @NonNull CustomTextView headerDate,
      @NonNull CustomTextView headerTitle, @NonNull CustomTextView weekDateView,
      @NonNull LPAppointmentWeekDayView weekView) {
    this.rootView = rootView;
    this.appointmentList = appointmentList;
    this.appointmentSchedulerHeader = appointmentSchedulerHeader;
    this.appointmentSchedulerView = appointmentSchedulerView;
    this.appointmentWeekView = appointmentWeekView;
    this.buttonConfirm = buttonConfirm;
    this.closeButton = closeButton;
    this.divider = divider;
    this.headerDate = headerDate;
    this.headerTitle = headerTitle;
    this.weekDateView = weekDateView;
    this.weekView = weekView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container LayoutParams and is not attached.
   */
  @NonNull
  public static AppointmentSchedulerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppointmentSchedulerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attach is false so that inflate returns the root,
    // which is then added explicitly. With attachToParent true, a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.appointment_scheduler_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ten children are looked up in field order, and the first missing one ends the block. For
   * example, if closeButton and headerTitle are both absent, the message names closeButton. The
   * root must be a ConstraintLayout, or the casts throw ClassCastException.
   */
  @NonNull
  public static AppointmentSchedulerFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The resource id here is appointment_list while the field is appointmentList. Renaming the
      // id in the layout requires changing this reference too.
      id = R.id.appointment_list;
      RecyclerView appointmentList = rootView.findViewById(id);
      if (appointmentList == null) {
        break missingId;
      }

      id = R.id.appointmentSchedulerHeader;
      ConstraintLayout appointmentSchedulerHeader = rootView.findViewById(id);
      if (appointmentSchedulerHeader == null) {
        break missingId;
      }

      // The root is cast, not looked up, so its own id is not checked. The cast runs after only
      // two lookups: a non-ConstraintLayout root whose first two children exist fails here before
      // the rest are checked.
      ConstraintLayout appointmentSchedulerView = (ConstraintLayout) rootView;

      id = R.id.appointmentWeekView;
      LPAppointmentWeekView appointmentWeekView = rootView.findViewById(id);
      if (appointmentWeekView == null) {
        break missingId;
      }

      id = R.id.buttonConfirm;
      CustomButton buttonConfirm = rootView.findViewById(id);
      if (buttonConfirm == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.headerDate;
      CustomTextView headerDate = rootView.findViewById(id);
      if (headerDate == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      CustomTextView headerTitle = rootView.findViewById(id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.weekDateView;
      CustomTextView weekDateView = rootView.findViewById(id);
      if (weekDateView == null) {
        break missingId;
      }

      id = R.id.weekView;
      LPAppointmentWeekDayView weekView = rootView.findViewById(id);
      if (weekView == null) {
        break missingId;
      }

      return new AppointmentSchedulerFragmentBinding((ConstraintLayout) rootView, appointmentList,
          appointmentSchedulerHeader, appointmentSchedulerView, appointmentWeekView, buttonConfirm,
          closeButton, divider, headerDate, headerTitle, weekDateView, weekView);
    }
    // Converts the failing id to its full resource name; an id unknown to the resources makes
    // getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
