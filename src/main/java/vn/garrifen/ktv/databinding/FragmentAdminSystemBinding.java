/*
 * Binds the fragment_admin_system layout. inflate builds the view tree and hands it to bind, which
 * looks up ten child views by id. They become public fields, while the root stays private behind
 * getRoot. A missing id makes bind throw with that id's name, so a layout change shows up at
 * inflate time rather than at first use.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

/**
 * Holds the fragment_admin_system views. bind fills every field or throws, so callers need no null checks.
 */
public final class FragmentAdminSystemBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout: bind casts it unchecked, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActive;

  @NonNull
  public final Button btnHdd;

  @NonNull
  public final Button btnLicActivate;

  @NonNull
  public final TextView tvHdd;

  @NonNull
  public final TextView tvIdDevice;

  @NonNull
  public final TextView tvIp;

  @NonNull
  public final TextView tvOtaStatus;

  @NonNull
  public final TextView tvRuntime;

  @NonNull
  public final TextView tvUpdate;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private FragmentAdminSystemBinding(@NonNull LinearLayout rootView, @NonNull Button btnActive, @NonNull Button btnHdd, @NonNull Button btnLicActivate, @NonNull TextView tvHdd, @NonNull TextView tvIdDevice, @NonNull TextView tvIp, @NonNull TextView tvOtaStatus, @NonNull TextView tvRuntime, @NonNull TextView tvUpdate, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnActive = btnActive;
    this.btnHdd = btnHdd;
    this.btnLicActivate = btnLicActivate;
    this.tvHdd = tvHdd;
    this.tvIdDevice = tvIdDevice;
    this.tvIp = tvIp;
    this.tvOtaStatus = tvOtaStatus;
    this.tvRuntime = tvRuntime;
    this.tvUpdate = tvUpdate;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminSystemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is neither attached nor given layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params come from it; attaching is done by
    // hand below. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_admin_system, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminSystemBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Views are looked up in this order, so with several missing the message names the earliest:
    // tvHdd missing alongside tvVersion reports tvHdd.
    missingId: {
      id = R.id.btnActive;
      Button btnActive = ViewBindings.findChildViewById(rootView, id);
      if (btnActive == null) {
        break missingId;
      }

      id = R.id.btnHdd;
      Button btnHdd = ViewBindings.findChildViewById(rootView, id);
      if (btnHdd == null) {
        break missingId;
      }

      id = R.id.btnLicActivate;
      Button btnLicActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnLicActivate == null) {
        break missingId;
      }

      id = R.id.tvHdd;
      TextView tvHdd = ViewBindings.findChildViewById(rootView, id);
      if (tvHdd == null) {
        break missingId;
      }

      id = R.id.tvIdDevice;
      TextView tvIdDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvIdDevice == null) {
        break missingId;
      }

      id = R.id.tvIp;
      TextView tvIp = ViewBindings.findChildViewById(rootView, id);
      if (tvIp == null) {
        break missingId;
      }

      id = R.id.tvOtaStatus;
      TextView tvOtaStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOtaStatus == null) {
        break missingId;
      }

      id = R.id.tvRuntime;
      TextView tvRuntime = ViewBindings.findChildViewById(rootView, id);
      if (tvRuntime == null) {
        break missingId;
      }

      id = R.id.tvUpdate;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FragmentAdminSystemBinding((LinearLayout) rootView, btnActive, btnHdd, btnLicActivate, tvHdd, tvIdDevice, tvIp, tvOtaStatus, tvRuntime, tvUpdate, tvVersion);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
