/*
 * Binds the fragment_license layout: three buttons and others, a progress bar and three text
 * views, eight children in all. inflate creates the tree and passes it to bind. bind finds each
 * child by id and keeps them in public final fields, with the root reachable through getRoot. When
 * any id is absent, bind throws an exception naming it instead of returning a partial binding.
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
 * Holds the fragment_license views. bind fills every field or throws, so callers need no null checks.
 */
public final class FragmentLicenseBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout without a check; a different root type fails there with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActiveLicenseCode;

  @NonNull
  public final Button btnBuyLicenseOnline;

  @NonNull
  public final Button btnConnectWifi;

  @NonNull
  public final Button btnReportError;

  @NonNull
  public final ProgressBar pgbLoading;

  @NonNull
  public final TextView tvLicense;

  @NonNull
  public final TextView tvSelect;

  @NonNull
  public final TextView tvVersion;

  /**
   * Reachable only through bind, so every field it sets has already been found.
   */
  private FragmentLicenseBinding(@NonNull LinearLayout rootView, @NonNull Button btnActiveLicenseCode, @NonNull Button btnBuyLicenseOnline, @NonNull Button btnConnectWifi, @NonNull Button btnReportError, @NonNull ProgressBar pgbLoading, @NonNull TextView tvLicense, @NonNull TextView tvSelect, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnActiveLicenseCode = btnActiveLicenseCode;
    this.btnBuyLicenseOnline = btnBuyLicenseOnline;
    this.btnConnectWifi = btnConnectWifi;
    this.btnReportError = btnReportError;
    this.pgbLoading = pgbLoading;
    this.tvLicense = tvLicense;
    this.tvSelect = tvSelect;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // The short form attaches nothing and gives the root no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent for its layout params but never attached by the
    // inflater; attachToParent true adds it below, and then a null parent throws.
    View root = inflater.inflate(R.layout.fragment_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLicenseBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The order here decides which name the error shows when several views are missing: with
    // pgbLoading and tvSelect both gone, pgbLoading is reported.
    missingId: {
      id = R.id.btnActiveLicenseCode;
      Button btnActiveLicenseCode = ViewBindings.findChildViewById(rootView, id);
      if (btnActiveLicenseCode == null) {
        break missingId;
      }

      id = R.id.btnBuyLicenseOnline;
      Button btnBuyLicenseOnline = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyLicenseOnline == null) {
        break missingId;
      }

      id = R.id.btnConnectWifi;
      Button btnConnectWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectWifi == null) {
        break missingId;
      }

      id = R.id.btnReportError;
      Button btnReportError = ViewBindings.findChildViewById(rootView, id);
      if (btnReportError == null) {
        break missingId;
      }

      id = R.id.pgbLoading;
      ProgressBar pgbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pgbLoading == null) {
        break missingId;
      }

      id = R.id.tvLicense;
      TextView tvLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvLicense == null) {
        break missingId;
      }

      id = R.id.tvSelect;
      TextView tvSelect = ViewBindings.findChildViewById(rootView, id);
      if (tvSelect == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FragmentLicenseBinding((LinearLayout) rootView, btnActiveLicenseCode, btnBuyLicenseOnline, btnConnectWifi, btnReportError, pgbLoading, tvLicense, tvSelect, tvVersion);
    }
    // The id last assigned before the break is the missing one; its full resource name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
