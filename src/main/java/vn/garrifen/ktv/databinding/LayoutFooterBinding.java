/*
 * Binds the footer layout under a LinearLayout root: six plain buttons, an image button, two
 * ToggleImageButton controls, song and volume text views, two images, two plain views, a
 * singer-image card, a video placeholder and two containers. inflate produces the view tree, and
 * bind resolves twenty-one children in declaration order. bind throws on the first one not found,
 * so every public field is non-null once construction succeeds. MarqueeTextView and
 * ToggleImageButton are custom view classes from the vn.garrifen.view package, and the layout must
 * declare those exact classes under their ids.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;
import vn.garrifen.view.MarqueeTextView;
import vn.garrifen.view.ToggleImageButton;

public final class LayoutFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFooterVideoPlayer;

  /**
   * Back, menu, next, replay and the two volume controls are typed as plain Button. Each field's
   * type must match the view class in the layout, or bind fails with ClassCastException.
   */
  @NonNull
  public final Button iBtnBack;

  @NonNull
  public final Button iBtnMenu;

  @NonNull
  public final Button iBtnNext;

  /**
   * Typed as ToggleImageButton, so callers reach that class's own methods without casting; the
   * same holds for iBtnVocalSinger.
   */
  @NonNull
  public final ToggleImageButton iBtnPlayPause;

  @NonNull
  public final Button iBtnReplay;

  @NonNull
  public final ToggleImageButton iBtnVocalSinger;

  @NonNull
  public final Button iBtnVolumeDown;

  @NonNull
  public final Button iBtnVolumeUp;

  @NonNull
  public final ImageView imvSingerPlaying;

  @NonNull
  public final ImageView ivNetStatus;

  /**
   * lampAppnhanh and lampLan are bound as plain View, so only View methods such as setBackground
   * or setVisibility are available on them without a cast.
   */
  @NonNull
  public final View lampAppnhanh;

  @NonNull
  public final View lampLan;

  /**
   * Typed as MarqueeTextView rather than TextView, so callers get that class's methods directly.
   * The next-song label beside it is a plain TextView.
   */
  @NonNull
  public final MarqueeTextView tvFooterCurrentSong;

  @NonNull
  public final TextView tvFooterNextSong;

  @NonNull
  public final TextView tvFooterVolumeValue;

  @NonNull
  public final TextView tvLabelVolume;

  /**
   * The placeholders are exposed with their concrete container types, CardView and RelativeLayout.
   * Child views can be added to them directly through the ViewGroup API.
   */
  @NonNull
  public final CardView vwFooterSingerImagePlaceHolder;

  @NonNull
  public final RelativeLayout vwFooterVideoPlaceHolder;

  @NonNull
  public final LinearLayout vwFooterVolumeContainer;

  @NonNull
  public final FrameLayout vwPlaybackInfo;

  private LayoutFooterBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnFooterVideoPlayer, @NonNull Button iBtnBack, @NonNull Button iBtnMenu,
      @NonNull Button iBtnNext, @NonNull ToggleImageButton iBtnPlayPause,
      @NonNull Button iBtnReplay, @NonNull ToggleImageButton iBtnVocalSinger,
      @NonNull Button iBtnVolumeDown, @NonNull Button iBtnVolumeUp,
      @NonNull ImageView imvSingerPlaying, @NonNull ImageView ivNetStatus, @NonNull View lampAppnhanh,
      @NonNull View lampLan, @NonNull MarqueeTextView tvFooterCurrentSong,
      @NonNull TextView tvFooterNextSong, @NonNull TextView tvFooterVolumeValue,
      @NonNull TextView tvLabelVolume, @NonNull CardView vwFooterSingerImagePlaceHolder,
      @NonNull RelativeLayout vwFooterVideoPlaceHolder,
      @NonNull LinearLayout vwFooterVolumeContainer, @NonNull FrameLayout vwPlaybackInfo) {
    this.rootView = rootView;
    this.btnFooterVideoPlayer = btnFooterVideoPlayer;
    this.iBtnBack = iBtnBack;
    this.iBtnMenu = iBtnMenu;
    this.iBtnNext = iBtnNext;
    this.iBtnPlayPause = iBtnPlayPause;
    this.iBtnReplay = iBtnReplay;
    this.iBtnVocalSinger = iBtnVocalSinger;
    this.iBtnVolumeDown = iBtnVolumeDown;
    this.iBtnVolumeUp = iBtnVolumeUp;
    this.imvSingerPlaying = imvSingerPlaying;
    this.ivNetStatus = ivNetStatus;
    this.lampAppnhanh = lampAppnhanh;
    this.lampLan = lampLan;
    this.tvFooterCurrentSong = tvFooterCurrentSong;
    this.tvFooterNextSong = tvFooterNextSong;
    this.tvFooterVolumeValue = tvFooterVolumeValue;
    this.tvLabelVolume = tvLabelVolume;
    this.vwFooterSingerImagePlaceHolder = vwFooterSingerImagePlaceHolder;
    this.vwFooterVideoPlaceHolder = vwFooterVideoPlaceHolder;
    this.vwFooterVolumeContainer = vwFooterVolumeContainer;
    this.vwPlaybackInfo = vwPlaybackInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the footer detached; its layout params come from the container it is later added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate's return value as the footer root itself; attaching is done separately
    // on the next lines so that bind receives the footer, not the parent.
    View root = inflater.inflate(R.layout.layout_footer, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFooterBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The lookup order follows the field order. When several views are absent, the earliest in
      // this sequence is the one reported; for example, btnFooterVideoPlayer wins over every other
      // id.
      id = R.id.btnFooterVideoPlayer;
      ImageButton btnFooterVideoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnFooterVideoPlayer == null) {
        break missingId;
      }

      id = R.id.iBtnBack;
      Button iBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (iBtnBack == null) {
        break missingId;
      }

      id = R.id.iBtnMenu;
      Button iBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (iBtnMenu == null) {
        break missingId;
      }

      id = R.id.iBtnNext;
      Button iBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (iBtnNext == null) {
        break missingId;
      }

      id = R.id.iBtnPlayPause;
      // The local variable's type casts the generic result of findChildViewById. A view of another
      // class under iBtnPlayPause throws ClassCastException here instead of producing the
      // missing-id message.
      ToggleImageButton iBtnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (iBtnPlayPause == null) {
        break missingId;
      }

      id = R.id.iBtnReplay;
      Button iBtnReplay = ViewBindings.findChildViewById(rootView, id);
      if (iBtnReplay == null) {
        break missingId;
      }

      id = R.id.iBtnVocalSinger;
      ToggleImageButton iBtnVocalSinger = ViewBindings.findChildViewById(rootView, id);
      if (iBtnVocalSinger == null) {
        break missingId;
      }

      id = R.id.iBtnVolumeDown;
      Button iBtnVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (iBtnVolumeDown == null) {
        break missingId;
      }

      id = R.id.iBtnVolumeUp;
      Button iBtnVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (iBtnVolumeUp == null) {
        break missingId;
      }

      id = R.id.imvSingerPlaying;
      ImageView imvSingerPlaying = ViewBindings.findChildViewById(rootView, id);
      if (imvSingerPlaying == null) {
        break missingId;
      }

      id = R.id.ivNetStatus;
      ImageView ivNetStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivNetStatus == null) {
        break missingId;
      }

      id = R.id.lampAppnhanh;
      // A plain View target accepts any view class, so this lookup and the one for lampLan can
      // fail only by absence, not by type.
      View lampAppnhanh = ViewBindings.findChildViewById(rootView, id);
      if (lampAppnhanh == null) {
        break missingId;
      }

      id = R.id.lampLan;
      View lampLan = ViewBindings.findChildViewById(rootView, id);
      if (lampLan == null) {
        break missingId;
      }

      id = R.id.tvFooterCurrentSong;
      MarqueeTextView tvFooterCurrentSong = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterCurrentSong == null) {
        break missingId;
      }

      id = R.id.tvFooterNextSong;
      TextView tvFooterNextSong = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterNextSong == null) {
        break missingId;
      }

      id = R.id.tvFooterVolumeValue;
      TextView tvFooterVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterVolumeValue == null) {
        break missingId;
      }

      id = R.id.tvLabelVolume;
      TextView tvLabelVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelVolume == null) {
        break missingId;
      }

      id = R.id.vwFooterSingerImagePlaceHolder;
      CardView vwFooterSingerImagePlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (vwFooterSingerImagePlaceHolder == null) {
        break missingId;
      }

      id = R.id.vwFooterVideoPlaceHolder;
      RelativeLayout vwFooterVideoPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (vwFooterVideoPlaceHolder == null) {
        break missingId;
      }

      id = R.id.vwFooterVolumeContainer;
      LinearLayout vwFooterVolumeContainer = ViewBindings.findChildViewById(rootView, id);
      if (vwFooterVolumeContainer == null) {
        break missingId;
      }

      id = R.id.vwPlaybackInfo;
      FrameLayout vwPlaybackInfo = ViewBindings.findChildViewById(rootView, id);
      if (vwPlaybackInfo == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeed; the cast requires the root to be a
      // LinearLayout, or ClassCastException is thrown.
      return new LayoutFooterBinding((LinearLayout) rootView, btnFooterVideoPlayer, iBtnBack,
          iBtnMenu, iBtnNext, iBtnPlayPause, iBtnReplay, iBtnVocalSinger, iBtnVolumeDown,
          iBtnVolumeUp, imvSingerPlaying, ivNetStatus, lampAppnhanh, lampLan, tvFooterCurrentSong,
          tvFooterNextSong, tvFooterVolumeValue, tvLabelVolume, vwFooterSingerImagePlaceHolder,
          vwFooterVideoPlaceHolder, vwFooterVolumeContainer, vwPlaybackInfo);
    }
    // id holds the id from the last lookup attempted, which is the one that returned null; it
    // becomes the package:type/name string in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
