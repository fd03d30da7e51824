/*
 * Binds the home top-bar layout to typed fields, either by inflating R.layout.layout_top_bar_home
 * or from a view the caller already has. Both inflate overloads end in bind, which finds each
 * required descendant by id and passes them to a private constructor that stores them in public
 * final fields. A returned binding holds no null field. Every field, llTopBarHome included, is
 * looked up as a child rather than taken from the root. The root is cast to RelativeLayout only
 * after all lookups pass.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class LayoutTopBarHomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnBoxInfo;

  @NonNull
  public final LinearLayout btnResetSession;

  @NonNull
  public final LinearLayout btnSettings;

  @NonNull
  public final LinearLayout btnUSB;

  @NonNull
  public final ImageButton imbHddStatus;

  @NonNull
  public final ImageButton imbHotspot;

  @NonNull
  public final ImageButton imbLanStatus;

  @NonNull
  public final ImageButton imbNasStatus;

  @NonNull
  public final ImageButton imbWifiStatus;

  @NonNull
  public final ImageView imgTopbarLogo;

  @NonNull
  public final LinearLayout llTopBarHome;

  @NonNull
  public final FrameLayout rlBtnResetSession;

  @NonNull
  public final TextView tvButtonSetting;

  /**
   * Private, so the only way to get an instance is through bind, after each view has been found.
   * It just keeps the references it is given.
   */
  private LayoutTopBarHomeBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton btnBoxInfo,
      @NonNull LinearLayout btnResetSession, @NonNull LinearLayout btnSettings,
      @NonNull LinearLayout btnUSB, @NonNull ImageButton imbHddStatus, @NonNull ImageButton imbHotspot,
      @NonNull ImageButton imbLanStatus, @NonNull ImageButton imbNasStatus,
      @NonNull ImageButton imbWifiStatus, @NonNull ImageView imgTopbarLogo,
      @NonNull LinearLayout llTopBarHome, @NonNull FrameLayout rlBtnResetSession,
      @NonNull TextView tvButtonSetting) {
    this.rootView = rootView;
    this.btnBoxInfo = btnBoxInfo;
    this.btnResetSession = btnResetSession;
    this.btnSettings = btnSettings;
    this.btnUSB = btnUSB;
    this.imbHddStatus = imbHddStatus;
    this.imbHotspot = imbHotspot;
    this.imbLanStatus = imbLanStatus;
    this.imbNasStatus = imbNasStatus;
    this.imbWifiStatus = imbWifiStatus;
    this.imgTopbarLogo = imgTopbarLogo;
    this.llTopBarHome = llTopBarHome;
    this.rlBtnResetSession = rlBtnResetSession;
    this.tvButtonSetting = tvButtonSetting;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTopBarHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no container layout params and is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTopBarHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view as the layout's own root, so bind searches the right
    // tree. Attaching, if requested, happens in the separate step below.
    View root = inflater.inflate(R.layout.layout_top_bar_home, parent, false);
    // attachToParent true with a null parent calls addView on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTopBarHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The first absent id in this sequence wins. For example, with imbLanStatus and
    // tvButtonSetting both missing, the error names imbLanStatus.
    missingId: {
      id = R.id.btnBoxInfo;
      ImageButton btnBoxInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBoxInfo == null) {
        break missingId;
      }

      id = R.id.btnResetSession;
      // findChildViewById casts its result to the declared type. So a view with this id that is
      // not a LinearLayout throws ClassCastException here instead of taking the missing-id path.
      // The same holds for btnSettings and btnUSB.
      LinearLayout btnResetSession = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSession == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnUSB;
      LinearLayout btnUSB = ViewBindings.findChildViewById(rootView, id);
      if (btnUSB == null) {
        break missingId;
      }

      id = R.id.imbHddStatus;
      ImageButton imbHddStatus = ViewBindings.findChildViewById(rootView, id);
      if (imbHddStatus == null) {
        break missingId;
      }

      id = R.id.imbHotspot;
      ImageButton imbHotspot = ViewBindings.findChildViewById(rootView, id);
      if (imbHotspot == null) {
        break missingId;
      }

      id = R.id.imbLanStatus;
      ImageButton imbLanStatus = ViewBindings.findChildViewById(rootView, id);
      if (imbLanStatus == null) {
        break missingId;
      }

      id = R.id.imbNasStatus;
      ImageButton imbNasStatus = ViewBindings.findChildViewById(rootView, id);
      if (imbNasStatus == null) {
        break missingId;
      }

      id = R.id.imbWifiStatus;
      ImageButton imbWifiStatus = ViewBindings.findChildViewById(rootView, id);
      if (imbWifiStatus == null) {
        break missingId;
      }

      id = R.id.imgTopbarLogo;
      ImageView imgTopbarLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgTopbarLogo == null) {
        break missingId;
      }

      id = R.id.llTopBarHome;
      LinearLayout llTopBarHome = ViewBindings.findChildViewById(rootView, id);
      if (llTopBarHome == null) {
        break missingId;
      }

      id = R.id.rlBtnResetSession;
      FrameLayout rlBtnResetSession = ViewBindings.findChildViewById(rootView, id);
      if (rlBtnResetSession == null) {
        break missingId;
      }

      id = R.id.tvButtonSetting;
      TextView tvButtonSetting = ViewBindings.findChildViewById(rootView, id);
      if (tvButtonSetting == null) {
        break missingId;
      }

      // The root is cast only here, after all thirteen lookups succeed. So a missing child is
      // reported before a root of the wrong type raises ClassCastException.
      return new LayoutTopBarHomeBinding((RelativeLayout) rootView, btnBoxInfo, btnResetSession,
          btnSettings, btnUSB, imbHddStatus, imbHotspot, imbLanStatus, imbNasStatus, imbWifiStatus,
          imgTopbarLogo, llTopBarHome, rlBtnResetSession, tvButtonSetting);
    }
    // Resolves the numeric id to its package:type/entry name, so the message tells which view the
    // layout lacks rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Because of this throw, bind never returns an incomplete binding. Both inflate overloads pass
    // the exception straight to their callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
