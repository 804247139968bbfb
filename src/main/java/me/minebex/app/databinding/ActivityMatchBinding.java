/*
 * Binds the activity_match layout: a LinearLayout root holding a button, a FrameLayout named
 * mapMatch and nine text views, each exposed as a non-null public field. Both inflate overloads
 * inflate R.layout.activity_match and hand the root to bind. bind looks up the eleven children by
 * id and builds the object only if every one is found. Otherwise it throws an exception that names
 * the first missing id.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.minebex.app.R;

public final class ActivityMatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnToggle;

  /**
   * Exposed as a plain FrameLayout. bind only checks that a view with id mapMatch exists under the
   * root and does not inspect its children.
   */
  @NonNull
  public final FrameLayout mapMatch;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvHsr;

  @NonNull
  public final TextView tvHsrDist;

  @NonNull
  public final TextView tvMapNotice;

  @NonNull
  public final TextView tvMaxSpeed;

  @NonNull
  public final TextView tvPersonalSprint;

  @NonNull
  public final TextView tvSprint;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvWearStatus;

  /**
   * Only bind calls this constructor, and only after the eleven lookups succeed, so no field is
   * null.
   */
  private ActivityMatchBinding(@NonNull LinearLayout rootView, @NonNull Button btnToggle,
      @NonNull FrameLayout mapMatch, @NonNull TextView tvDistance, @NonNull TextView tvHsr,
      @NonNull TextView tvHsrDist, @NonNull TextView tvMapNotice, @NonNull TextView tvMaxSpeed,
      @NonNull TextView tvPersonalSprint, @NonNull TextView tvSprint, @NonNull TextView tvTime,
      @NonNull TextView tvWearStatus) {
    this.rootView = rootView;
    this.btnToggle = btnToggle;
    this.mapMatch = mapMatch;
    this.tvDistance = tvDistance;
    this.tvHsr = tvHsr;
    this.tvHsrDist = tvHsrDist;
    this.tvMapNotice = tvMapNotice;
    this.tvMaxSpeed = tvMaxSpeed;
    this.tvPersonalSprint = tvPersonalSprint;
    this.tvSprint = tvSprint;
    this.tvTime = tvTime;
    this.tvWearStatus = tvWearStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching. The root comes back detached, and its layout_
   * attributes are not converted into LayoutParams because no parent is given.
   */
  @NonNull
  public static ActivityMatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attachToParent is true. The inflater only uses parent for
    // LayoutParams, and attaching happens through the explicit addView below, which fails if the
    // flag is true and parent is null.
    View root = inflater.inflate(R.layout.activity_match, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMatchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from btnToggle to tvWearStatus, and the first null breaks out with id still set
    // to that view's id. Example: a layout lacking only tvTime passes nine checks and exits at the
    // tenth with id equal to R.id.tvTime; tvWearStatus is never checked.
    missingId: {
      id = R.id.btnToggle;
      Button btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.mapMatch;
      FrameLayout mapMatch = ViewBindings.findChildViewById(rootView, id);
      if (mapMatch == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvHsr;
      TextView tvHsr = ViewBindings.findChildViewById(rootView, id);
      if (tvHsr == null) {
        break missingId;
      }

      id = R.id.tvHsrDist;
      TextView tvHsrDist = ViewBindings.findChildViewById(rootView, id);
      if (tvHsrDist == null) {
        break missingId;
      }

      id = R.id.tvMapNotice;
      TextView tvMapNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvMapNotice == null) {
        break missingId;
      }

      id = R.id.tvMaxSpeed;
      TextView tvMaxSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxSpeed == null) {
        break missingId;
      }

      id = R.id.tvPersonalSprint;
      TextView tvPersonalSprint = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalSprint == null) {
        break missingId;
      }

      id = R.id.tvSprint;
      TextView tvSprint = ViewBindings.findChildViewById(rootView, id);
      if (tvSprint == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvWearStatus;
      TextView tvWearStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWearStatus == null) {
        break missingId;
      }

      return new ActivityMatchBinding((LinearLayout) rootView, btnToggle, mapMatch, tvDistance,
          tvHsr, tvHsrDist, tvMapNotice, tvMaxSpeed, tvPersonalSprint, tvSprint, tvTime,
          tvWearStatus);
    }
    // The id is turned into its resource name so the NullPointerException message shows the id's
    // name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
