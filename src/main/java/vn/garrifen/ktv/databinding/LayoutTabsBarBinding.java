/*
 * Binds the tab-bar layout to typed fields. Views come either from inflating
 * R.layout.layout_tabs_bar or from a view the caller already has. Both inflate overloads end in
 * bind, which looks up each required child by id and passes the results to a private constructor
 * that stores them in public final fields. A returned binding therefore has no null fields.
 * ctlTabBar is not looked up but taken from the root itself, so it and rootView are the same
 * ConstraintLayout. If the layout lacks any listed view, bind throws instead of returning a partly
 * filled binding.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class LayoutTabsBarBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as ctlTabBar, because bind casts the one root view
   * for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnTabCategories;

  @NonNull
  public final Button btnTabHdd;

  @NonNull
  public final Button btnTabLanguages;

  @NonNull
  public final Button btnTabSelected;

  @NonNull
  public final Button btnTabSettings;

  @NonNull
  public final Button btnTabSingers;

  @NonNull
  public final Button btnTabUsb;

  @NonNull
  public final ConstraintLayout ctlTabBar;

  @NonNull
  public final Button imbIconMC;

  @NonNull
  public final Button imbIconSC;

  @NonNull
  public final Button imbIconYoutube;

  @NonNull
  public final LinearLayout llTabBack;

  @NonNull
  public final FrameLayout rlTabSelected;

  @NonNull
  public final TextView tvCountSelectedSongs;

  /**
   * Private so that instances come only from bind, which has already checked every argument
   * against null. It only stores references and does no lookups of its own.
   */
  private LayoutTabsBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnTabCategories, @NonNull Button btnTabHdd, @NonNull Button btnTabLanguages,
      @NonNull Button btnTabSelected, @NonNull Button btnTabSettings, @NonNull Button btnTabSingers,
      @NonNull Button btnTabUsb, @NonNull ConstraintLayout ctlTabBar, @NonNull Button imbIconMC,
      @NonNull Button imbIconSC, @NonNull Button imbIconYoutube, @NonNull LinearLayout llTabBack,
      @NonNull FrameLayout rlTabSelected, @NonNull TextView tvCountSelectedSongs) {
    this.rootView = rootView;
    this.btnTabCategories = btnTabCategories;
    this.btnTabHdd = btnTabHdd;
    this.btnTabLanguages = btnTabLanguages;
    this.btnTabSelected = btnTabSelected;
    this.btnTabSettings = btnTabSettings;
    this.btnTabSingers = btnTabSingers;
    this.btnTabUsb = btnTabUsb;
    this.ctlTabBar = ctlTabBar;
    this.imbIconMC = imbIconMC;
    this.imbIconSC = imbIconSC;
    this.imbIconYoutube = imbIconYoutube;
    this.llTabBack = llTabBack;
    this.rlTabSelected = rlTabSelected;
    this.tvCountSelectedSongs = tvCountSelectedSongs;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTabsBarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater cannot build layout params for the root from a container,
    // and nothing is attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTabsBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when the caller asks to attach. The parent still
    // supplies layout params for the root, the view is added separately below, and bind gets the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.layout_tabs_bar, parent, false);
    // Attaching needs a non-null parent. With a null parent and attachToParent true, addView is
    // called on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTabsBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in a fixed order, so the id reported is the first missing one in that order. For
    // example, if btnTabHdd and imbIconSC are both absent, the message names btnTabHdd.
    missingId: {
      id = R.id.btnTabCategories;
      Button btnTabCategories = ViewBindings.findChildViewById(rootView, id);
      if (btnTabCategories == null) {
        break missingId;
      }

      id = R.id.btnTabHdd;
      Button btnTabHdd = ViewBindings.findChildViewById(rootView, id);
      if (btnTabHdd == null) {
        break missingId;
      }

      id = R.id.btnTabLanguages;
      Button btnTabLanguages = ViewBindings.findChildViewById(rootView, id);
      if (btnTabLanguages == null) {
        break missingId;
      }

      id = R.id.btnTabSelected;
      Button btnTabSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnTabSelected == null) {
        break missingId;
      }

      id = R.id.btnTabSettings;
      Button btnTabSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnTabSettings == null) {
        break missingId;
      }

      id = R.id.btnTabSingers;
      Button btnTabSingers = ViewBindings.findChildViewById(rootView, id);
      if (btnTabSingers == null) {
        break missingId;
      }

      id = R.id.btnTabUsb;
      Button btnTabUsb = ViewBindings.findChildViewById(rootView, id);
      if (btnTabUsb == null) {
        break missingId;
      }

      // The tab-bar container is the root view itself, so no lookup is made. This cast throws
      // ClassCastException when rootView is not a ConstraintLayout, before imbIconMC and the ids
      // after it are checked.
      ConstraintLayout ctlTabBar = (ConstraintLayout) rootView;

      id = R.id.imbIconMC;
      Button imbIconMC = ViewBindings.findChildViewById(rootView, id);
      if (imbIconMC == null) {
        break missingId;
      }

      id = R.id.imbIconSC;
      Button imbIconSC = ViewBindings.findChildViewById(rootView, id);
      if (imbIconSC == null) {
        break missingId;
      }

      id = R.id.imbIconYoutube;
      Button imbIconYoutube = ViewBindings.findChildViewById(rootView, id);
      if (imbIconYoutube == null) {
        break missingId;
      }

      id = R.id.llTabBack;
      LinearLayout llTabBack = ViewBindings.findChildViewById(rootView, id);
      if (llTabBack == null) {
        break missingId;
      }

      id = R.id.rlTabSelected;
      FrameLayout rlTabSelected = ViewBindings.findChildViewById(rootView, id);
      if (rlTabSelected == null) {
        break missingId;
      }

      id = R.id.tvCountSelectedSongs;
      TextView tvCountSelectedSongs = ViewBindings.findChildViewById(rootView, id);
      if (tvCountSelectedSongs == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null views. The root is cast again and
      // passed as both rootView and ctlTabBar.
      return new LayoutTabsBarBinding((ConstraintLayout) rootView, btnTabCategories, btnTabHdd,
          btnTabLanguages, btnTabSelected, btnTabSettings, btnTabSingers, btnTabUsb, ctlTabBar,
          imbIconMC, imbIconSC, imbIconYoutube, llTabBack, rlTabSelected, tvCountSelectedSongs);
    }
    // Turns the numeric id into a name of the form package:id/entry, such as
    // "vn.garrifen.ktv:id/btnTabHdd", so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers of bind, including both inflate overloads, see the absence as a NullPointerException
    // whose message ends with that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
