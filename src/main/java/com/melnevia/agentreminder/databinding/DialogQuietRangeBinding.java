/*
 * Wraps the quiet-range dialog layout so callers reach its two edit buttons, hour and minute
 * pickers, error and preview text and time-part toggle group as typed fields. Either inflate
 * overload inflates R.layout.dialog_quiet_range and passes the result to bind. Callers can also
 * call bind directly on a view that is already inflated. bind finds every child before the private
 * constructor runs, so a constructed instance never holds a null field.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.melnevia.agentreminder.R;

public final class DialogQuietRangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton editEndButton;

  @NonNull
  public final MaterialButton editStartButton;

  @NonNull
  public final NumberPicker hourPicker;

  @NonNull
  public final NumberPicker minutePicker;

  @NonNull
  public final TextView rangeError;

  @NonNull
  public final TextView rangePreview;

  @NonNull
  public final MaterialButtonToggleGroup timePartToggle;

  /**
   * Private, so instances come only from bind after every child was found.
   */
  private DialogQuietRangeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton editEndButton, @NonNull MaterialButton editStartButton,
      @NonNull NumberPicker hourPicker, @NonNull NumberPicker minutePicker,
      @NonNull TextView rangeError, @NonNull TextView rangePreview,
      @NonNull MaterialButtonToggleGroup timePartToggle) {
    this.rootView = rootView;
    this.editEndButton = editEndButton;
    this.editStartButton = editStartButton;
    this.hourPicker = hourPicker;
    this.minutePicker = minutePicker;
    this.rangeError = rangeError;
    this.rangePreview = rangePreview;
    this.timePartToggle = timePartToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQuietRangeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the view's layout params are not derived from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuietRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is left to the next step. When
    // attachToParent is true the parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.dialog_quiet_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuietRangeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the ID that failed. If
    // several views are missing, only the first in this order, editEndButton through
    // timePartToggle, is reported.
    missingId: {
      id = R.id.editEndButton;
      MaterialButton editEndButton = ViewBindings.findChildViewById(rootView, id);
      if (editEndButton == null) {
        break missingId;
      }

      id = R.id.editStartButton;
      MaterialButton editStartButton = ViewBindings.findChildViewById(rootView, id);
      if (editStartButton == null) {
        break missingId;
      }

      id = R.id.hourPicker;
      NumberPicker hourPicker = ViewBindings.findChildViewById(rootView, id);
      if (hourPicker == null) {
        break missingId;
      }

      id = R.id.minutePicker;
      NumberPicker minutePicker = ViewBindings.findChildViewById(rootView, id);
      if (minutePicker == null) {
        break missingId;
      }

      id = R.id.rangeError;
      TextView rangeError = ViewBindings.findChildViewById(rootView, id);
      if (rangeError == null) {
        break missingId;
      }

      id = R.id.rangePreview;
      TextView rangePreview = ViewBindings.findChildViewById(rootView, id);
      if (rangePreview == null) {
        break missingId;
      }

      id = R.id.timePartToggle;
      MaterialButtonToggleGroup timePartToggle = ViewBindings.findChildViewById(rootView, id);
      if (timePartToggle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
      return new DialogQuietRangeBinding((LinearLayout) rootView, editEndButton, editStartButton,
          hourPicker, minutePicker, rangeError, rangePreview, timePartToggle);
    }
    // getResourceName turns the numeric ID into its full resource name so the message names the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
