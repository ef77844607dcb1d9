/*
 * Holds typed references to a row of seven day-of-week labels inside a LinearLayout, which doubles
 * as the title container. inflate creates the row and hands it to bind, and bind may also be
 * called on a row that already exists. bind requires every label to be present, looks them up in
 * order from 1 to 7, and aborts at the first gap.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdedex.lpappointmentscheduler.R;
import com.evdedex.lpappointmentscheduler.views.CustomTextView;

public final class LpAppointmentCalendarWeekDaysLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * aptDayOfWeek1 through aptDayOfWeek7 are looked up independently by id. Their position on
   * screen comes from the layout, not from this numbering.
   */
  @NonNull
  public final CustomTextView aptDayOfWeek1;

  @NonNull
  public final CustomTextView aptDayOfWeek2;

  @NonNull
  public final CustomTextView aptDayOfWeek3;

  @NonNull
  public final CustomTextView aptDayOfWeek4;

  @NonNull
  public final CustomTextView aptDayOfWeek5;

  @NonNull
  public final CustomTextView aptDayOfWeek6;

  @NonNull
  public final CustomTextView aptDayOfWeek7;

  /**
   * Same object as the root view.
   */
  @NonNull
  public final LinearLayout llTitleWeekContainer;

  private LpAppointmentCalendarWeekDaysLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull CustomTextView aptDayOfWeek1, @NonNull CustomTextView aptDayOfWeek2,
      @NonNull CustomTextView aptDayOfWeek3, @NonNull CustomTextView aptDayOfWeek4,
      @NonNull CustomTextView aptDayOfWeek5, @NonNull CustomTextView aptDayOfWeek6,
      @NonNull CustomTextView aptDayOfWeek7, @NonNull LinearLayout llTitleWeekContainer) {
    this.rootView = rootView;
    this.aptDayOfWeek1 = aptDayOfWeek1;
    this.aptDayOfWeek2 = aptDayOfWeek2;
    this.aptDayOfWeek3 = aptDayOfWeek3;
    this.aptDayOfWeek4 = aptDayOfWeek4;
    this.aptDayOfWeek5 = aptDayOfWeek5;
    this.aptDayOfWeek6 = aptDayOfWeek6;
    this.aptDayOfWeek7 = aptDayOfWeek7;
    this.llTitleWeekContainer = llTitleWeekContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root receives no container LayoutParams and is not attached.
   */
  @NonNull
  public static LpAppointmentCalendarWeekDaysLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LpAppointmentCalendarWeekDaysLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attach is false so that the root itself comes back
    // and is added explicitly. A null parent combined with attachToParent true makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.lp_appointment_calendar_week_days_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The seven labels are checked in numeric order. For example, if labels 3 and 5 are missing, the
   * exception names aptDayOfWeek3.
   */
  @NonNull
  public static LpAppointmentCalendarWeekDaysLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aptDayOfWeek1;
      CustomTextView aptDayOfWeek1 = rootView.findViewById(id);
      if (aptDayOfWeek1 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek2;
      CustomTextView aptDayOfWeek2 = rootView.findViewById(id);
      if (aptDayOfWeek2 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek3;
      CustomTextView aptDayOfWeek3 = rootView.findViewById(id);
      if (aptDayOfWeek3 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek4;
      CustomTextView aptDayOfWeek4 = rootView.findViewById(id);
      if (aptDayOfWeek4 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek5;
      CustomTextView aptDayOfWeek5 = rootView.findViewById(id);
      if (aptDayOfWeek5 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek6;
      CustomTextView aptDayOfWeek6 = rootView.findViewById(id);
      if (aptDayOfWeek6 == null) {
        break missingId;
      }

      id = R.id.aptDayOfWeek7;
      CustomTextView aptDayOfWeek7 = rootView.findViewById(id);
      if (aptDayOfWeek7 == null) {
        break missingId;
      }

      // The cast comes after all seven lookups. A root that is not a LinearLayout therefore
      // surfaces as a missing-view NullPointerException if a label is absent, and as a
      // ClassCastException only once all labels are found.
      LinearLayout llTitleWeekContainer = (LinearLayout) rootView;

      return new LpAppointmentCalendarWeekDaysLayoutBinding((LinearLayout) rootView, aptDayOfWeek1,
          aptDayOfWeek2, aptDayOfWeek3, aptDayOfWeek4, aptDayOfWeek5, aptDayOfWeek6, aptDayOfWeek7,
          llTitleWeekContainer);
    }
    // Builds the message from the full resource name of the first missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
