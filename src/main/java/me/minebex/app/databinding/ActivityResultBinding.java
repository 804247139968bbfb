/*
 * Binds the activity_result layout, a LinearLayout root with nineteen required children: a button,
 * three checkboxes, a FrameLayout named mapResult and fourteen text views. inflate turns
 * R.layout.activity_result into a view tree and passes its root to bind. bind fetches each child
 * by id in declaration order and constructs the binding only once all nineteen are non-null. The
 * first missing id stops the search and is reported by name in a NullPointerException, so a layout
 * edit that drops or renames an id fails at binding time.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.minebex.app.R;

public final class ActivityResultBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout. bind casts the given view without checking its class,
   * so a root that is not a LinearLayout raises ClassCastException once all child lookups have
   * passed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMapType;

  /**
   * These are android.widget.CheckBox, unlike the MaterialCheckBox in ActivityLoginBinding. The
   * view with this id must be a CheckBox or a subclass, or the assignment from findChildViewById
   * in bind fails with ClassCastException.
   */
  @NonNull
  public final CheckBox cbShowHeat;

  @NonNull
  public final CheckBox cbShowMinutes;

  @NonNull
  public final CheckBox cbShowRoute;

  @NonNull
  public final FrameLayout mapResult;

  @NonNull
  public final TextView tvAvgSpeed;

  @NonNull
  public final TextView tvCalories;

  @NonNull
  public final TextView tvCriteria;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvHsr;

  @NonNull
  public final TextView tvLapHeader;

  @NonNull
  public final TextView tvLapRows;

  @NonNull
  public final TextView tvLapSummary;

  @NonNull
  public final TextView tvLapTitle;

  @NonNull
  public final TextView tvMapNotice;

  @NonNull
  public final TextView tvMaxSpeed;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvSpeedLegend;

  @NonNull
  public final TextView tvSprint;

  /**
   * Takes twenty parameters: the root first, then the children in the same alphabetical order that
   * bind looks them up. Since many share the TextView type, swapping two of those arguments would
   * still compile and would bind the wrong widgets to the fields.
   */
  private ActivityResultBinding(@NonNull LinearLayout rootView, @NonNull Button btnMapType,
      @NonNull CheckBox cbShowHeat, @NonNull CheckBox cbShowMinutes, @NonNull CheckBox cbShowRoute,
      @NonNull FrameLayout mapResult, @NonNull TextView tvAvgSpeed, @NonNull TextView tvCalories,
      @NonNull TextView tvCriteria, @NonNull TextView tvDistance, @NonNull TextView tvHsr,
      @NonNull TextView tvLapHeader, @NonNull TextView tvLapRows, @NonNull TextView tvLapSummary,
      @NonNull TextView tvLapTitle, @NonNull TextView tvMapNotice, @NonNull TextView tvMaxSpeed,
      @NonNull TextView tvSource, @NonNull TextView tvSpeedLegend, @NonNull TextView tvSprint) {
    this.rootView = rootView;
    this.btnMapType = btnMapType;
    this.cbShowHeat = cbShowHeat;
    this.cbShowMinutes = cbShowMinutes;
    this.cbShowRoute = cbShowRoute;
    this.mapResult = mapResult;
    this.tvAvgSpeed = tvAvgSpeed;
    this.tvCalories = tvCalories;
    this.tvCriteria = tvCriteria;
    this.tvDistance = tvDistance;
    this.tvHsr = tvHsr;
    this.tvLapHeader = tvLapHeader;
    this.tvLapRows = tvLapRows;
    this.tvLapSummary = tvLapSummary;
    this.tvLapTitle = tvLapTitle;
    this.tvMapNotice = tvMapNotice;
    this.tvMaxSpeed = tvMaxSpeed;
    this.tvSource = tvSource;
    this.tvSpeedLegend = tvSpeedLegend;
    this.tvSprint = tvSprint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent. The result is detached, and the caller attaches it, for example
   * through getRoot.
   */
  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with false gives the root LayoutParams from parent without attaching it. The
   * separate addView then attaches only when asked, and attachToParent true with a null parent
   * throws at that call.
   */
  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step sets id before its lookup and breaks on null, so leaving this block early means
    // id is the first missing child in the order below. Example: if the first eleven children,
    // through tvLapHeader, are present and tvLapRows is absent, control leaves at the twelfth
    // check with id equal to R.id.tvLapRows, and the remaining seven ids are not looked up.
    missingId: {
      id = R.id.btnMapType;
      Button btnMapType = ViewBindings.findChildViewById(rootView, id);
      if (btnMapType == null) {
        break missingId;
      }

      id = R.id.cbShowHeat;
      CheckBox cbShowHeat = ViewBindings.findChildViewById(rootView, id);
      if (cbShowHeat == null) {
        break missingId;
      }

      id = R.id.cbShowMinutes;
      CheckBox cbShowMinutes = ViewBindings.findChildViewById(rootView, id);
      if (cbShowMinutes == null) {
        break missingId;
      }

      id = R.id.cbShowRoute;
      CheckBox cbShowRoute = ViewBindings.findChildViewById(rootView, id);
      if (cbShowRoute == null) {
        break missingId;
      }

      id = R.id.mapResult;
      FrameLayout mapResult = ViewBindings.findChildViewById(rootView, id);
      if (mapResult == null) {
        break missingId;
      }

      id = R.id.tvAvgSpeed;
      TextView tvAvgSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvAvgSpeed == null) {
        break missingId;
      }

      id = R.id.tvCalories;
      TextView tvCalories = ViewBindings.findChildViewById(rootView, id);
      if (tvCalories == null) {
        break missingId;
      }

      id = R.id.tvCriteria;
      TextView tvCriteria = ViewBindings.findChildViewById(rootView, id);
      if (tvCriteria == null) {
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

      id = R.id.tvLapHeader;
      TextView tvLapHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvLapHeader == null) {
        break missingId;
      }

      id = R.id.tvLapRows;
      TextView tvLapRows = ViewBindings.findChildViewById(rootView, id);
      if (tvLapRows == null) {
        break missingId;
      }

      id = R.id.tvLapSummary;
      TextView tvLapSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvLapSummary == null) {
        break missingId;
      }

      id = R.id.tvLapTitle;
      TextView tvLapTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLapTitle == null) {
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

      id = R.id.tvSource;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tvSpeedLegend;
      TextView tvSpeedLegend = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLegend == null) {
        break missingId;
      }

      id = R.id.tvSprint;
      TextView tvSprint = ViewBindings.findChildViewById(rootView, id);
      if (tvSprint == null) {
        break missingId;
      }

      // Only reached when all nineteen lookups succeeded. The root cast happens here, after the
      // child checks, so a missing id is reported before a wrong root class would be.
      return new ActivityResultBinding((LinearLayout) rootView, btnMapType, cbShowHeat,
          cbShowMinutes, cbShowRoute, mapResult, tvAvgSpeed, tvCalories, tvCriteria, tvDistance,
          tvHsr, tvLapHeader, tvLapRows, tvLapSummary, tvLapTitle, tvMapNotice, tvMaxSpeed,
          tvSource, tvSpeedLegend, tvSprint);
    }
    // The message carries the failing id's resource name rather than its integer value, which
    // identifies the offending view directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
