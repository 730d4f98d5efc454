/*
 * Binds the main screen's layout to typed fields. inflate loads the activity_main layout and hands
 * its root to bind, which finds thirteen required child views by id and returns a holder that
 * keeps them and the root in final fields, or throws naming the first id it could not find.
 * Callers may use inflate for a fresh view tree, or call bind directly on a tree inflated
 * elsewhere that contains the same ids.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.melnevia.agentreminder.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the view it receives to LinearLayout, so a layout
   * whose top element is another type fails there with a ClassCastException before any field is
   * set.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton ackAllButton;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView emptyDescription;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final MaterialButton historyTab;

  @NonNull
  public final LinearLayout mainHeader;

  @NonNull
  public final MaterialButton pendingTab;

  @NonNull
  public final AppCompatImageButton permissionButton;

  @NonNull
  public final RecyclerView reminderList;

  @NonNull
  public final MaterialButtonToggleGroup reminderTabs;

  @NonNull
  public final MaterialButton settingsButton;

  /**
   * Private so that instances come only from bind, which has already checked every view argument
   * against null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton ackAllButton,
      @NonNull TextView connectionStatus, @NonNull TextView deviceName,
      @NonNull TextView emptyDescription, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyView, @NonNull MaterialButton historyTab,
      @NonNull LinearLayout mainHeader, @NonNull MaterialButton pendingTab,
      @NonNull AppCompatImageButton permissionButton, @NonNull RecyclerView reminderList,
      @NonNull MaterialButtonToggleGroup reminderTabs, @NonNull MaterialButton settingsButton) {
    this.rootView = rootView;
    this.ackAllButton = ackAllButton;
    this.connectionStatus = connectionStatus;
    this.deviceName = deviceName;
    this.emptyDescription = emptyDescription;
    this.emptyState = emptyState;
    this.emptyView = emptyView;
    this.historyTab = historyTab;
    this.mainHeader = mainHeader;
    this.pendingTab = pendingTab;
    this.permissionButton = permissionButton;
    this.reminderList = reminderList;
    this.reminderTabs = reminderTabs;
    this.settingsButton = settingsButton;
  }

  /**
   * Returns the same view bind received, narrowed to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout parameters from a container and is
    // attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the root by hand afterwards, so parent only
    // supplies layout parameters here. When attachToParent is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores its id before searching, so after any break the variable holds exactly the
    // view that was absent. Checks run in field order and stop at the first miss. For example, if
    // deviceName is missing, ackAllButton and connectionStatus succeed, id becomes
    // R.id.deviceName, the remaining lookups and the return are skipped, and the exception names
    // that resource.
    missingId: {
      id = R.id.ackAllButton;
      MaterialButton ackAllButton = ViewBindings.findChildViewById(rootView, id);
      if (ackAllButton == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.emptyDescription;
      TextView emptyDescription = ViewBindings.findChildViewById(rootView, id);
      if (emptyDescription == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.historyTab;
      MaterialButton historyTab = ViewBindings.findChildViewById(rootView, id);
      if (historyTab == null) {
        break missingId;
      }

      id = R.id.mainHeader;
      LinearLayout mainHeader = ViewBindings.findChildViewById(rootView, id);
      if (mainHeader == null) {
        break missingId;
      }

      id = R.id.pendingTab;
      MaterialButton pendingTab = ViewBindings.findChildViewById(rootView, id);
      if (pendingTab == null) {
        break missingId;
      }

      id = R.id.permissionButton;
      AppCompatImageButton permissionButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionButton == null) {
        break missingId;
      }

      id = R.id.reminderList;
      RecyclerView reminderList = ViewBindings.findChildViewById(rootView, id);
      if (reminderList == null) {
        break missingId;
      }

      id = R.id.reminderTabs;
      MaterialButtonToggleGroup reminderTabs = ViewBindings.findChildViewById(rootView, id);
      if (reminderTabs == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      MaterialButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null views.
      return new ActivityMainBinding((LinearLayout) rootView, ackAllButton, connectionStatus,
          deviceName, emptyDescription, emptyState, emptyView, historyTab, mainHeader, pendingTab,
          permissionButton, reminderList, reminderTabs, settingsButton);
    }
    // getResourceName turns the numeric id into its resource name so the message says which view
    // is missing. A NullPointerException, not a dedicated type, is what callers of bind must
    // expect.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
