/*
 * Turns the activity_login layout into an object with typed, non-null fields for its ScrollView
 * root and eleven child views. Both inflate overloads inflate R.layout.activity_login and pass the
 * root to bind. bind looks up each child by its R.id in a fixed order and builds the object only
 * when every lookup finds a view. Otherwise it throws, naming the first id it could not find.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.minebex.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot, which narrows the ViewBinding return type from
   * View to ScrollView. bind casts the given view to ScrollView without checking it, so a layout
   * with a different root class fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnGoConfirm;

  @NonNull
  public final MaterialButton btnGoSignup;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialCheckBox cbRemember;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvRememberHint;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnGoConfirm,
      @NonNull MaterialButton btnGoSignup, @NonNull MaterialButton btnLogin,
      @NonNull MaterialCheckBox cbRemember, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etPassword, @NonNull LinearProgressIndicator progress,
      @NonNull TextInputLayout tilEmail, @NonNull TextInputLayout tilPassword,
      @NonNull TextView tvMsg, @NonNull TextView tvRememberHint) {
    this.rootView = rootView;
    this.btnGoConfirm = btnGoConfirm;
    this.btnGoSignup = btnGoSignup;
    this.btnLogin = btnLogin;
    this.cbRemember = cbRemember;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.progress = progress;
    this.tilEmail = tilEmail;
    this.tilPassword = tilPassword;
    this.tvMsg = tvMsg;
    this.tvRememberHint = tvRememberHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching. The returned root therefore has no parent, and
   * its layout_ attributes are not turned into LayoutParams.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with false lets the inflater build the root's LayoutParams from that parent
   * while leaving the view detached. Attaching is then done only by the addView below, so
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it holding the first missing view, and
    // later lookups are not attempted. Example: if btnGoConfirm, btnGoSignup, btnLogin and
    // cbRemember are found but etEmail is not, control reaches the throw with id equal to
    // R.id.etEmail.
    missingId: {
      id = R.id.btnGoConfirm;
      MaterialButton btnGoConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnGoConfirm == null) {
        break missingId;
      }

      id = R.id.btnGoSignup;
      MaterialButton btnGoSignup = ViewBindings.findChildViewById(rootView, id);
      if (btnGoSignup == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cbRemember;
      MaterialCheckBox cbRemember = ViewBindings.findChildViewById(rootView, id);
      if (cbRemember == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tvRememberHint;
      TextView tvRememberHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRememberHint == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, btnGoConfirm, btnGoSignup, btnLogin,
          cbRemember, etEmail, etPassword, progress, tilEmail, tilPassword, tvMsg, tvRememberHint);
    }
    // getResourceName converts the numeric id into its package:type/entry name, so the message
    // ends in something like :id/etEmail instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
