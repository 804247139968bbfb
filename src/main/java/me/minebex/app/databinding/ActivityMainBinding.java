/*
 * Wraps the activity_main layout, whose root is a LinearLayout, and exposes seven child views as
 * non-null public fields. It follows the same inflate-then-bind path as ActivityLoginBinding. bind
 * resolves each view by id in order and either builds the binding from all seven or throws, naming
 * the first id it could not find.
 */
package me.minebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import me.minebex.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * getRoot returns this field with the narrowed LinearLayout type. A root of any other class
   * makes the cast in bind throw ClassCastException, but only after all seven child lookups have
   * passed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TabLayout sportTabs;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRefreshInfo;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogout,
      @NonNull Button btnStart, @NonNull RecyclerView recycler, @NonNull TabLayout sportTabs,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty,
      @NonNull TextView tvRefreshInfo) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnStart = btnStart;
    this.recycler = recycler;
    this.sportTabs = sportTabs;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvRefreshInfo = tvRefreshInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here. The view is attached by the addView below only when
    // attachToParent is true, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the view that failed. Example: with
    // btnLogout, btnStart and recycler present but sportTabs absent, the block exits with id equal
    // to R.id.sportTabs, and swipeRefresh, tvEmpty and tvRefreshInfo are never looked up.
    missingId: {
      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.sportTabs;
      TabLayout sportTabs = ViewBindings.findChildViewById(rootView, id);
      if (sportTabs == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvRefreshInfo;
      TextView tvRefreshInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRefreshInfo == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null views, which the @NonNull fields
      // rely on.
      return new ActivityMainBinding((LinearLayout) rootView, btnLogout, btnStart, recycler, sportTabs, swipeRefresh, tvEmpty, tvRefreshInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
