/*
 * Holds direct, typed references to the views of the activity_run layout: a ScrollView root plus
 * three LinearLayout boxes, three buttons, a radio group with three radio buttons, two spinners
 * and eight text views. Every instance comes from bind, and both inflate overloads end up there
 * after inflating the layout. bind looks up each required id under the root and either builds the
 * object or throws a NullPointerException naming the first id it could not find. All fields are
 * final and set once, so a binding refers to the same views for its whole life.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.minebex.app.R;

public final class ActivityRunBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot with its ScrollView type, so callers get the
   * scrolling root without a cast; the cast in bind is what guarantees that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout boxLive;

  @NonNull
  public final LinearLayout boxSetup;

  @NonNull
  public final LinearLayout boxStage;

  @NonNull
  public final Button btnPause;

  @NonNull
  public final Button btnSkip;

  @NonNull
  public final Button btnToggle;

  @NonNull
  public final RadioGroup groupPlan;

  @NonNull
  public final RadioButton radioFree;

  @NonNull
  public final RadioButton radioRun30;

  @NonNull
  public final RadioButton radioTenK;

  @NonNull
  public final Spinner spinnerSession;

  @NonNull
  public final Spinner spinnerWeek;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvElapsed;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvPace;

  @NonNull
  public final TextView tvPhase;

  @NonNull
  public final TextView tvPhaseNo;

  @NonNull
  public final TextView tvPlanSummary;

  @NonNull
  public final TextView tvSplits;

  /**
   * Private so that every instance passes through bind, where each argument has already been
   * checked for null; the constructor itself only stores references and does no lookups.
   */
  private ActivityRunBinding(@NonNull ScrollView rootView, @NonNull LinearLayout boxLive,
      @NonNull LinearLayout boxSetup, @NonNull LinearLayout boxStage, @NonNull Button btnPause,
      @NonNull Button btnSkip, @NonNull Button btnToggle, @NonNull RadioGroup groupPlan,
      @NonNull RadioButton radioFree, @NonNull RadioButton radioRun30, @NonNull RadioButton radioTenK,
      @NonNull Spinner spinnerSession, @NonNull Spinner spinnerWeek, @NonNull TextView tvDistance,
      @NonNull TextView tvElapsed, @NonNull TextView tvMessage, @NonNull TextView tvPace,
      @NonNull TextView tvPhase, @NonNull TextView tvPhaseNo, @NonNull TextView tvPlanSummary,
      @NonNull TextView tvSplits) {
    this.rootView = rootView;
    this.boxLive = boxLive;
    this.boxSetup = boxSetup;
    this.boxStage = boxStage;
    this.btnPause = btnPause;
    this.btnSkip = btnSkip;
    this.btnToggle = btnToggle;
    this.groupPlan = groupPlan;
    this.radioFree = radioFree;
    this.radioRun30 = radioRun30;
    this.radioTenK = radioTenK;
    this.spinnerSession = spinnerSession;
    this.spinnerWeek = spinnerWeek;
    this.tvDistance = tvDistance;
    this.tvElapsed = tvElapsed;
    this.tvMessage = tvMessage;
    this.tvPace = tvPace;
    this.tvPhase = tvPhase;
    this.tvPhaseNo = tvPhaseNo;
    this.tvPlanSummary = tvPlanSummary;
    this.tvSplits = tvSplits;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower ScrollView return type, so ScrollView methods
   * can be called on the result directly.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes are not resolved against any
   * container, and the caller must place the returned root into a hierarchy itself.
   */
  @NonNull
  public static ActivityRunBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; when it is true, parent.addView is
   * called on it.
   */
  @NonNull
  public static ActivityRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply layout params for the root while still returning the
    // layout's own root, because inflating with true would return parent instead; the attach is
    // done by hand just below.
    View root = inflater.inflate(R.layout.activity_run, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths share bind's checks, so a layout missing any required id fails in the
    // same way however it was created.
    return bind(root);
  }

  /**
   * Looks up 20 views under rootView; rootView must itself be a ScrollView, or the cast fails with
   * ClassCastException, but only after every lookup has succeeded.
   */
  @NonNull
  public static ActivityRunBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id for the error below.
    int id;
    // A break jumps past the return straight to the throw. Because id is reassigned just before
    // each lookup, it always holds the failing one. Lookups run in the order written, so if both
    // btnSkip and tvPace were absent the error would name btnSkip.
    missingId: {
      id = R.id.boxLive;
      // The generic result is checked against the local's type on assignment, so a view with the
      // right id but the wrong class throws ClassCastException here instead of being reported as
      // missing.
      LinearLayout boxLive = ViewBindings.findChildViewById(rootView, id);
      if (boxLive == null) {
        break missingId;
      }

      id = R.id.boxSetup;
      LinearLayout boxSetup = ViewBindings.findChildViewById(rootView, id);
      if (boxSetup == null) {
        break missingId;
      }

      id = R.id.boxStage;
      LinearLayout boxStage = ViewBindings.findChildViewById(rootView, id);
      if (boxStage == null) {
        break missingId;
      }

      id = R.id.btnPause;
      Button btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      Button btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.btnToggle;
      Button btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.groupPlan;
      RadioGroup groupPlan = ViewBindings.findChildViewById(rootView, id);
      if (groupPlan == null) {
        break missingId;
      }

      id = R.id.radioFree;
      RadioButton radioFree = ViewBindings.findChildViewById(rootView, id);
      if (radioFree == null) {
        break missingId;
      }

      id = R.id.radioRun30;
      RadioButton radioRun30 = ViewBindings.findChildViewById(rootView, id);
      if (radioRun30 == null) {
        break missingId;
      }

      id = R.id.radioTenK;
      RadioButton radioTenK = ViewBindings.findChildViewById(rootView, id);
      if (radioTenK == null) {
        break missingId;
      }

      id = R.id.spinnerSession;
      Spinner spinnerSession = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSession == null) {
        break missingId;
      }

      id = R.id.spinnerWeek;
      Spinner spinnerWeek = ViewBindings.findChildViewById(rootView, id);
      if (spinnerWeek == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvElapsed;
      TextView tvElapsed = ViewBindings.findChildViewById(rootView, id);
      if (tvElapsed == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvPace;
      TextView tvPace = ViewBindings.findChildViewById(rootView, id);
      if (tvPace == null) {
        break missingId;
      }

      id = R.id.tvPhase;
      TextView tvPhase = ViewBindings.findChildViewById(rootView, id);
      if (tvPhase == null) {
        break missingId;
      }

      id = R.id.tvPhaseNo;
      TextView tvPhaseNo = ViewBindings.findChildViewById(rootView, id);
      if (tvPhaseNo == null) {
        break missingId;
      }

      id = R.id.tvPlanSummary;
      TextView tvPlanSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanSummary == null) {
        break missingId;
      }

      id = R.id.tvSplits;
      TextView tvSplits = ViewBindings.findChildViewById(rootView, id);
      if (tvSplits == null) {
        break missingId;
      }

      // Reached only when all 20 lookups returned non-null views, matching the constructor's
      // @NonNull parameters.
      return new ActivityRunBinding((ScrollView) rootView, boxLive, boxSetup, boxStage, btnPause,
          btnSkip, btnToggle, groupPlan, radioFree, radioRun30, radioTenK, spinnerSession,
          spinnerWeek, tvDistance, tvElapsed, tvMessage, tvPace, tvPhase, tvPhaseNo, tvPlanSummary,
          tvSplits);
    }
    // getResourceName returns the full package:type/entry form, so a missing R.id.tvSplits yields
    // a message ending in ":id/tvSplits".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
