/*
 * Wraps the reminder list item layout as typed fields: a MaterialCardView root whose children are
 * six text views (ackInfo, countdown, project, summary, time, type) and one MaterialButton named
 * action. Either inflate overload inflates R.layout.item_reminder and delegates to bind. bind
 * looks up all seven children in a fixed order and builds the instance only when each one is
 * found.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melnevia.agentreminder.R;

public final class ItemReminderBinding implements ViewBinding {
  /**
   * Card root returned by getRoot. It is not exposed as a public field of its own.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView ackInfo;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final TextView countdown;

  @NonNull
  public final TextView project;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView type;

  /**
   * Private, so construction goes through bind and every field is non-null.
   */
  private ItemReminderBinding(@NonNull MaterialCardView rootView, @NonNull TextView ackInfo,
      @NonNull MaterialButton action, @NonNull TextView countdown, @NonNull TextView project,
      @NonNull TextView summary, @NonNull TextView time, @NonNull TextView type) {
    this.rootView = rootView;
    this.ackInfo = ackInfo;
    this.action = action;
    this.countdown = countdown;
    this.project = project;
    this.summary = summary;
    this.time = time;
    this.type = type;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and the parent is consulted only for layout params.
    // Attaching happens in addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReminderBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Lookups run ackInfo, action, countdown, project, summary, time, type, and id is set before
    // each one. For example, if both countdown and time are missing, the break leaves id at
    // R.id.countdown and only that view is reported.
    missingId: {
      id = R.id.ackInfo;
      TextView ackInfo = ViewBindings.findChildViewById(rootView, id);
      if (ackInfo == null) {
        break missingId;
      }

      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.countdown;
      TextView countdown = ViewBindings.findChildViewById(rootView, id);
      if (countdown == null) {
        break missingId;
      }

      id = R.id.project;
      TextView project = ViewBindings.findChildViewById(rootView, id);
      if (project == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a view that is not a MaterialCardView.
      return new ItemReminderBinding((MaterialCardView) rootView, ackInfo, action, countdown,
          project, summary, time, type);
    }
    // The numeric ID becomes a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
