/*
 * Holds typed references to a LinearLayout root and the eleven Button children inside
 * R.layout.fragment_admin_general, so callers reach them without repeated id lookups. Either
 * inflate overload builds the view tree and hands its root to bind. bind resolves every button by
 * id in a fixed order and creates the instance through the private constructor. bind can also be
 * called directly on a view tree inflated elsewhere. Every field is final and set once, so a
 * binding never changes after bind returns.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class FragmentAdminGeneralBinding implements ViewBinding {
  /**
   * Kept as the concrete LinearLayout so getRoot can return that type rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button iBtnA33Setting;

  @NonNull
  public final Button iBtnAlertSystemSetting;

  @NonNull
  public final Button iBtnAppStoreList;

  @NonNull
  public final Button iBtnAudioSetting;

  @NonNull
  public final Button iBtnBackgroundLinkageController;

  @NonNull
  public final Button iBtnLanServer;

  @NonNull
  public final Button iBtnLanguages;

  @NonNull
  public final Button iBtnOnlineMusic;

  @NonNull
  public final Button iBtnOtherSettings;

  @NonNull
  public final Button iBtnWelcomeText;

  @NonNull
  public final Button iBtnYServer;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null.
   */
  private FragmentAdminGeneralBinding(@NonNull LinearLayout rootView,
      @NonNull Button iBtnA33Setting, @NonNull Button iBtnAlertSystemSetting,
      @NonNull Button iBtnAppStoreList, @NonNull Button iBtnAudioSetting,
      @NonNull Button iBtnBackgroundLinkageController, @NonNull Button iBtnLanServer,
      @NonNull Button iBtnLanguages, @NonNull Button iBtnOnlineMusic,
      @NonNull Button iBtnOtherSettings, @NonNull Button iBtnWelcomeText,
      @NonNull Button iBtnYServer) {
    this.rootView = rootView;
    this.iBtnA33Setting = iBtnA33Setting;
    this.iBtnAlertSystemSetting = iBtnAlertSystemSetting;
    this.iBtnAppStoreList = iBtnAppStoreList;
    this.iBtnAudioSetting = iBtnAudioSetting;
    this.iBtnBackgroundLinkageController = iBtnBackgroundLinkageController;
    this.iBtnLanServer = iBtnLanServer;
    this.iBtnLanguages = iBtnLanguages;
    this.iBtnOnlineMusic = iBtnOnlineMusic;
    this.iBtnOtherSettings = iBtnOtherSettings;
    this.iBtnWelcomeText = iBtnWelcomeText;
    this.iBtnYServer = iBtnYServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static FragmentAdminGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the view is added to it.
   */
  @NonNull
  public static FragmentAdminGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent while still returning the layout's own root, which bind needs; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_admin_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree that has these ids; the root is cast to LinearLayout, so a different
   * root type fails with ClassCastException.
   */
  @NonNull
  public static FragmentAdminGeneralBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first absent view. For example, if
      // iBtnLanServer is missing, the five earlier lookups succeed, id still holds
      // R.id.iBtnLanServer when the block is left, and the exception names that resource.
      id = R.id.iBtnA33Setting;
      Button iBtnA33Setting = ViewBindings.findChildViewById(rootView, id);
      if (iBtnA33Setting == null) {
        break missingId;
      }

      id = R.id.iBtnAlertSystemSetting;
      Button iBtnAlertSystemSetting = ViewBindings.findChildViewById(rootView, id);
      if (iBtnAlertSystemSetting == null) {
        break missingId;
      }

      id = R.id.iBtnAppStoreList;
      Button iBtnAppStoreList = ViewBindings.findChildViewById(rootView, id);
      if (iBtnAppStoreList == null) {
        break missingId;
      }

      id = R.id.iBtnAudioSetting;
      Button iBtnAudioSetting = ViewBindings.findChildViewById(rootView, id);
      if (iBtnAudioSetting == null) {
        break missingId;
      }

      id = R.id.iBtnBackgroundLinkageController;
      Button iBtnBackgroundLinkageController = ViewBindings.findChildViewById(rootView, id);
      if (iBtnBackgroundLinkageController == null) {
        break missingId;
      }

      id = R.id.iBtnLanServer;
      Button iBtnLanServer = ViewBindings.findChildViewById(rootView, id);
      if (iBtnLanServer == null) {
        break missingId;
      }

      id = R.id.iBtnLanguages;
      Button iBtnLanguages = ViewBindings.findChildViewById(rootView, id);
      if (iBtnLanguages == null) {
        break missingId;
      }

      id = R.id.iBtnOnlineMusic;
      Button iBtnOnlineMusic = ViewBindings.findChildViewById(rootView, id);
      if (iBtnOnlineMusic == null) {
        break missingId;
      }

      id = R.id.iBtnOtherSettings;
      Button iBtnOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (iBtnOtherSettings == null) {
        break missingId;
      }

      id = R.id.iBtnWelcomeText;
      Button iBtnWelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (iBtnWelcomeText == null) {
        break missingId;
      }

      id = R.id.iBtnYServer;
      Button iBtnYServer = ViewBindings.findChildViewById(rootView, id);
      if (iBtnYServer == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views.
      return new FragmentAdminGeneralBinding((LinearLayout) rootView, iBtnA33Setting,
          iBtnAlertSystemSetting, iBtnAppStoreList, iBtnAudioSetting,
          iBtnBackgroundLinkageController, iBtnLanServer, iBtnLanguages, iBtnOnlineMusic,
          iBtnOtherSettings, iBtnWelcomeText, iBtnYServer);
    }
    // Runs only after a break, so id is the first missing view; getResourceName turns it into the
    // full resource name used in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
