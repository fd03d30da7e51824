/*
 * Binds the fragment_loading layout's six children: two buttons, a progress bar and three text
 * views. inflate produces the tree and bind resolves each child by id into a public field. The
 * root is kept behind getRoot. A missing id stops bind with an exception naming it, so no binding
 * is returned with a view absent.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

/**
 * Holds the fragment_loading views. bind fills every field or throws, so callers need no null checks.
 */
public final class FragmentLoadingBinding implements ViewBinding {
  /**
   * bind casts the root view to LinearLayout unchecked; another root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final ProgressBar pgbLoading;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvLoadingMessage;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private: only bind creates instances, once all six lookups have succeeded.
   */
  private FragmentLoadingBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel, @NonNull Button btnRetry, @NonNull ProgressBar pgbLoading, @NonNull TextView tvDescription, @NonNull TextView tvLoadingMessage, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRetry = btnRetry;
    this.pgbLoading = pgbLoading;
    this.tvDescription = tvDescription;
    this.tvLoadingMessage = tvLoadingMessage;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent only for its layout params; attaching happens by hand below, and
    // attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.fragment_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoadingBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Checked in this order, so the first absent view in it is the one named: btnRetry missing
    // together with tvVersion reports btnRetry.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.pgbLoading;
      ProgressBar pgbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pgbLoading == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvLoadingMessage;
      TextView tvLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMessage == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FragmentLoadingBinding((LinearLayout) rootView, btnCancel, btnRetry, pgbLoading, tvDescription, tvLoadingMessage, tvVersion);
    }
    // Turns the id held at the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
