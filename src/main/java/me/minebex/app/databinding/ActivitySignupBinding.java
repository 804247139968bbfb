/*
 * Gives typed access to the views of the activity_signup layout: a ScrollView root plus Material
 * buttons, text input fields, a text input layout, two LinearLayout groups, a linear progress
 * indicator and three text views. Instances are built only by bind, which both inflate overloads
 * call after inflating the layout. bind resolves each required id beneath the root and either
 * returns a fully populated binding or throws a NullPointerException naming the first id that is
 * missing.
 */
package me.minebex.app.databinding;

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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.minebex.app.R;

public final class ActivitySignupBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; bind's cast makes it a ScrollView, so getRoot can
   * return that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackToLogin;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final MaterialButton btnResend;

  @NonNull
  public final MaterialButton btnSignup;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etConfirmEmail;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPassword2;

  @NonNull
  public final LinearLayout groupConfirm;

  @NonNull
  public final LinearLayout groupForm;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextInputLayout tilConfirmEmail;

  @NonNull
  public final TextView tvConfirmTarget;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvStep;

  /**
   * Only bind calls this, after checking that none of the 17 child views is null; the constructor
   * copies references and nothing else.
   */
  private ActivitySignupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBackToLogin, @NonNull MaterialButton btnConfirm,
      @NonNull MaterialButton btnResend, @NonNull MaterialButton btnSignup,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etConfirmEmail,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etName,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etPassword2,
      @NonNull LinearLayout groupConfirm, @NonNull LinearLayout groupForm,
      @NonNull LinearProgressIndicator progress, @NonNull TextInputLayout tilConfirmEmail,
      @NonNull TextView tvConfirmTarget, @NonNull TextView tvMsg, @NonNull TextView tvStep) {
    this.rootView = rootView;
    this.btnBackToLogin = btnBackToLogin;
    this.btnConfirm = btnConfirm;
    this.btnResend = btnResend;
    this.btnSignup = btnSignup;
    this.etCode = etCode;
    this.etConfirmEmail = etConfirmEmail;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etPassword = etPassword;
    this.etPassword2 = etPassword2;
    this.groupConfirm = groupConfirm;
    this.groupForm = groupForm;
    this.progress = progress;
    this.tilConfirmEmail = tilConfirmEmail;
    this.tvConfirmTarget = tvConfirmTarget;
    this.tvMsg = tvMsg;
    this.tvStep = tvStep;
  }

  /**
   * Narrows ViewBinding.getRoot to ScrollView, sparing callers a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_* attributes go unresolved and the returned
   * root is not yet in any hierarchy.
   */
  @NonNull
  public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the layout's own root as the result while parent, if
    // given, still supplies its layout params; attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the 17 required children of rootView, then casts rootView to ScrollView, which throws
   * ClassCastException if the root is of another class.
   */
  @NonNull
  public static ActivitySignupBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id for the error below.
    int id;
    // Each failed lookup leaves its id in id and breaks to the throw. Checks follow the written
    // order, so if both etCode and tvMsg were missing, only etCode would be reported.
    missingId: {
      id = R.id.btnBackToLogin;
      // A view found under this id but of another class fails the checked assignment with
      // ClassCastException rather than counting as missing.
      MaterialButton btnBackToLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToLogin == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btnResend;
      MaterialButton btnResend = ViewBindings.findChildViewById(rootView, id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.btnSignup;
      MaterialButton btnSignup = ViewBindings.findChildViewById(rootView, id);
      if (btnSignup == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etConfirmEmail;
      TextInputEditText etConfirmEmail = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmEmail == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPassword2;
      TextInputEditText etPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (etPassword2 == null) {
        break missingId;
      }

      id = R.id.groupConfirm;
      LinearLayout groupConfirm = ViewBindings.findChildViewById(rootView, id);
      if (groupConfirm == null) {
        break missingId;
      }

      id = R.id.groupForm;
      LinearLayout groupForm = ViewBindings.findChildViewById(rootView, id);
      if (groupForm == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tilConfirmEmail;
      // tilConfirmEmail and etConfirmEmail are looked up separately by their own ids; finding one
      // does not imply finding the other.
      TextInputLayout tilConfirmEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilConfirmEmail == null) {
        break missingId;
      }

      id = R.id.tvConfirmTarget;
      TextView tvConfirmTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmTarget == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tvStep;
      TextView tvStep = ViewBindings.findChildViewById(rootView, id);
      if (tvStep == null) {
        break missingId;
      }

      // All 17 lookups succeeded, so every argument satisfies the constructor's @NonNull contract.
      return new ActivitySignupBinding((ScrollView) rootView, btnBackToLogin, btnConfirm,
          btnResend, btnSignup, etCode, etConfirmEmail, etEmail, etName, etPassword, etPassword2,
          groupConfirm, groupForm, progress, tilConfirmEmail, tvConfirmTarget, tvMsg, tvStep);
    }
    // The name comes back as package:type/entry, so a missing R.id.tvStep produces a message
    // ending in ":id/tvStep".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
