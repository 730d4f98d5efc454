/*
 * Binds the strong-alert screen's layout to typed fields. inflate loads activity_strong_alert and
 * passes its root to bind, which finds ten required child views by id, reuses the root as
 * strongRoot, and returns a holder with everything in final fields. If any child is absent, bind
 * stops at the first one in lookup order and throws a NullPointerException with that view's
 * resource name.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melnevia.agentreminder.R;

public final class ActivityStrongAlertBinding implements ViewBinding {
  /**
   * Same object as strongRoot. Both come from the single view passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton ackAllButton;

  @NonNull
  public final RecyclerView alertList;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final TextView countdown;

  @NonNull
  public final TextView countdownHint;

  @NonNull
  public final TextView moreActiveLabel;

  @NonNull
  public final TextView oldPending;

  @NonNull
  public final TextView primaryProject;

  @NonNull
  public final TextView primarySummary;

  @NonNull
  public final TextView strongMeta;

  @NonNull
  public final LinearLayout strongRoot;

  /**
   * Private so that instances come only from bind, where each child view has been checked against
   * null first.
   */
  private ActivityStrongAlertBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton ackAllButton, @NonNull RecyclerView alertList,
      @NonNull MaterialButton closeButton, @NonNull TextView countdown,
      @NonNull TextView countdownHint, @NonNull TextView moreActiveLabel,
      @NonNull TextView oldPending, @NonNull TextView primaryProject,
      @NonNull TextView primarySummary, @NonNull TextView strongMeta,
      @NonNull LinearLayout strongRoot) {
    this.rootView = rootView;
    this.ackAllButton = ackAllButton;
    this.alertList = alertList;
    this.closeButton = closeButton;
    this.countdown = countdown;
    this.countdownHint = countdownHint;
    this.moreActiveLabel = moreActiveLabel;
    this.oldPending = oldPending;
    this.primaryProject = primaryProject;
    this.primarySummary = primarySummary;
    this.strongMeta = strongMeta;
    this.strongRoot = strongRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStrongAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root keeps no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStrongAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then adds the root to parent by hand when asked. In that case parent
    // must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_strong_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStrongAlertBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path, with id still set
    // to the view being sought. For example, if countdownHint is missing, ackAllButton through
    // countdown succeed, id holds R.id.countdownHint, and the later lookups, the strongRoot cast
    // and the return are all skipped.
    missingId: {
      id = R.id.ackAllButton;
      MaterialButton ackAllButton = ViewBindings.findChildViewById(rootView, id);
      if (ackAllButton == null) {
        break missingId;
      }

      id = R.id.alertList;
      RecyclerView alertList = ViewBindings.findChildViewById(rootView, id);
      if (alertList == null) {
        break missingId;
      }

      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.countdown;
      TextView countdown = ViewBindings.findChildViewById(rootView, id);
      if (countdown == null) {
        break missingId;
      }

      id = R.id.countdownHint;
      TextView countdownHint = ViewBindings.findChildViewById(rootView, id);
      if (countdownHint == null) {
        break missingId;
      }

      id = R.id.moreActiveLabel;
      TextView moreActiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreActiveLabel == null) {
        break missingId;
      }

      id = R.id.oldPending;
      TextView oldPending = ViewBindings.findChildViewById(rootView, id);
      if (oldPending == null) {
        break missingId;
      }

      id = R.id.primaryProject;
      TextView primaryProject = ViewBindings.findChildViewById(rootView, id);
      if (primaryProject == null) {
        break missingId;
      }

      id = R.id.primarySummary;
      TextView primarySummary = ViewBindings.findChildViewById(rootView, id);
      if (primarySummary == null) {
        break missingId;
      }

      id = R.id.strongMeta;
      TextView strongMeta = ViewBindings.findChildViewById(rootView, id);
      if (strongMeta == null) {
        break missingId;
      }

      // The root is cast instead of looked up, because the helper searches only descendants of
      // rootView. A root of any other type throws ClassCastException here.
      LinearLayout strongRoot = (LinearLayout) rootView;

      // Reached only when all ten child lookups found their views.
      return new ActivityStrongAlertBinding((LinearLayout) rootView, ackAllButton, alertList,
          closeButton, countdown, countdownHint, moreActiveLabel, oldPending, primaryProject,
          primarySummary, strongMeta, strongRoot);
    }
    // Turns the numeric id into its resource name so the exception names the missing view. The
    // message prefix is the same across all three binding classes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
