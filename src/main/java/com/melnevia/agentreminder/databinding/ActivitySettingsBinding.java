/*
 * Binds the settings screen's layout. inflate loads activity_settings and passes the root to bind,
 * which looks up eight required child views by id, takes the root itself as the scroll view, and
 * returns a holder with all of them in final fields. A missing view ends bind with a
 * NullPointerException naming the first absent id in lookup order.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.melnevia.agentreminder.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton addQuietButton;

  @NonNull
  public final TextView alwaysQuietStatus;

  @NonNull
  public final SwitchMaterial alwaysQuietSwitch;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final TextInputEditText escalationInput;

  @NonNull
  public final LinearLayout quietList;

  @NonNull
  public final MaterialButton saveButton;

  /**
   * Not found by lookup. bind fills it by casting the root, so it is always the same object as
   * rootView.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * Private so that only bind, after its null checks, can build an instance.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton addQuietButton, @NonNull TextView alwaysQuietStatus,
      @NonNull SwitchMaterial alwaysQuietSwitch, @NonNull MaterialButton backButton,
      @NonNull TextInputEditText deviceNameInput, @NonNull TextInputEditText escalationInput,
      @NonNull LinearLayout quietList, @NonNull MaterialButton saveButton,
      @NonNull ScrollView settingsScroll) {
    this.rootView = rootView;
    this.addQuietButton = addQuietButton;
    this.alwaysQuietStatus = alwaysQuietStatus;
    this.alwaysQuietSwitch = alwaysQuietSwitch;
    this.backButton = backButton;
    this.deviceNameInput = deviceNameInput;
    this.escalationInput = escalationInput;
    this.quietList = quietList;
    this.saveButton = saveButton;
    this.settingsScroll = settingsScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's own layout parameters are not applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters during inflation. Attaching happens
    // separately, and a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is overwritten before every lookup, so a break leaves it naming the missing view. For
    // example, if escalationInput is absent, the five earlier lookups succeed, id is left as
    // R.id.escalationInput, and the break skips saveButton and the return.
    missingId: {
      id = R.id.addQuietButton;
      MaterialButton addQuietButton = ViewBindings.findChildViewById(rootView, id);
      if (addQuietButton == null) {
        break missingId;
      }

      id = R.id.alwaysQuietStatus;
      TextView alwaysQuietStatus = ViewBindings.findChildViewById(rootView, id);
      if (alwaysQuietStatus == null) {
        break missingId;
      }

      id = R.id.alwaysQuietSwitch;
      SwitchMaterial alwaysQuietSwitch = ViewBindings.findChildViewById(rootView, id);
      if (alwaysQuietSwitch == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.deviceNameInput;
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.escalationInput;
      TextInputEditText escalationInput = ViewBindings.findChildViewById(rootView, id);
      if (escalationInput == null) {
        break missingId;
      }

      id = R.id.quietList;
      LinearLayout quietList = ViewBindings.findChildViewById(rootView, id);
      if (quietList == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The root is cast rather than searched for, since the lookup helper scans only descendants
      // of rootView. A root that is not a ScrollView fails here with ClassCastException.
      ScrollView settingsScroll = (ScrollView) rootView;

      return new ActivitySettingsBinding((ScrollView) rootView, addQuietButton, alwaysQuietStatus,
          alwaysQuietSwitch, backButton, deviceNameInput, escalationInput, quietList, saveButton,
          settingsScroll);
    }
    // Converts the stored id to its resource name for the exception text. This is reached only
    // through a break from the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
