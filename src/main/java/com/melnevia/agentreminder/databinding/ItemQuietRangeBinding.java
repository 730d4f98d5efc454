/*
 * Wraps the quiet-range list item layout, a MaterialCardView root holding a delete button and
 * detail and time text views, as typed fields. The inflate overloads inflate
 * R.layout.item_quiet_range and pass it to bind. bind finds the three children and only then
 * builds the instance.
 */
package com.melnevia.agentreminder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.melnevia.agentreminder.R;

public final class ItemQuietRangeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton deleteQuietRange;

  @NonNull
  public final MaterialCardView quietRangeCard;

  @NonNull
  public final TextView quietRangeDetail;

  @NonNull
  public final TextView quietRangeTime;

  /**
   * Reachable only from bind, so every field is non-null.
   */
  private ItemQuietRangeBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton deleteQuietRange, @NonNull MaterialCardView quietRangeCard,
      @NonNull TextView quietRangeDetail, @NonNull TextView quietRangeTime) {
    this.rootView = rootView;
    this.deleteQuietRange = deleteQuietRange;
    this.quietRangeCard = quietRangeCard;
    this.quietRangeDetail = quietRangeDetail;
    this.quietRangeTime = quietRangeTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuietRangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuietRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params. addView below does any attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_quiet_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuietRangeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // id is reassigned before each lookup, so a break leaves the failing ID for the message below.
    // Lookups run deleteQuietRange, then quietRangeDetail, then quietRangeTime.
    missingId: {
      id = R.id.deleteQuietRange;
      ImageButton deleteQuietRange = ViewBindings.findChildViewById(rootView, id);
      if (deleteQuietRange == null) {
        break missingId;
      }

      // The card is the root itself, not a child lookup, so quietRangeCard and getRoot return the
      // same view and this step never reports a missing ID. A root that is not a MaterialCardView
      // throws ClassCastException here.
      MaterialCardView quietRangeCard = (MaterialCardView) rootView;

      id = R.id.quietRangeDetail;
      TextView quietRangeDetail = ViewBindings.findChildViewById(rootView, id);
      if (quietRangeDetail == null) {
        break missingId;
      }

      id = R.id.quietRangeTime;
      TextView quietRangeTime = ViewBindings.findChildViewById(rootView, id);
      if (quietRangeTime == null) {
        break missingId;
      }

      return new ItemQuietRangeBinding((MaterialCardView) rootView, deleteQuietRange,
          quietRangeCard, quietRangeDetail, quietRangeTime);
    }
    // The ID is resolved to a resource name so the NullPointerException names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
