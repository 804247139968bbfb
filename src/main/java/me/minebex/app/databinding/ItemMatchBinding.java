/*
 * Binds the item_match layout: a LinearLayout root and three text views. Instances come only from
 * bind, either directly or through the inflate overloads, and a missing view raises a
 * NullPointerException naming its id.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.minebex.app.R;

public final class ItemMatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSub;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWhen;

  private ItemMatchBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSub,
      @NonNull TextView tvTitle, @NonNull TextView tvWhen) {
    this.rootView = rootView;
    this.tvSub = tvSub;
    this.tvTitle = tvTitle;
    this.tvWhen = tvWhen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the item's own root is returned; parent, if present, only
    // supplies layout params, and addView runs only when attachToParent is true, so parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.item_match, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMatchBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id for the error below.
    int id;
    // Checks run tvSub, tvTitle, tvWhen; if tvTitle and tvWhen were both absent, the error would
    // name tvTitle.
    missingId: {
      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWhen;
      TextView tvWhen = ViewBindings.findChildViewById(rootView, id);
      if (tvWhen == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout.
      return new ItemMatchBinding((LinearLayout) rootView, tvSub, tvTitle, tvWhen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
