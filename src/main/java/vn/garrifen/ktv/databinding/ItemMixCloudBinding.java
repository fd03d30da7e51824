/*
 * Holds typed references to a RelativeLayout root and six children of R.layout.item_mix_cloud: a
 * Button, an ImageButton, an ImageView and three TextViews. The inflate overloads create the tree
 * and hand its root to bind. bind resolves each child by id in a fixed order and builds the
 * binding through the private constructor only when all six are found.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class ItemMixCloudBinding implements ViewBinding {
  /**
   * Concrete RelativeLayout type lets getRoot return the root without a caller cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as Button, so the view at R.id.imv_btn_select must be a Button or subclass, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final Button imvBtnSelect;

  @NonNull
  public final ImageButton imvBtnSong;

  @NonNull
  public final ImageView imvPlaying;

  @NonNull
  public final TextView tvSelect;

  @NonNull
  public final TextView tvSingerName;

  @NonNull
  public final TextView tvSongName;

  private ItemMixCloudBinding(@NonNull RelativeLayout rootView, @NonNull Button imvBtnSelect,
      @NonNull ImageButton imvBtnSong, @NonNull ImageView imvPlaying, @NonNull TextView tvSelect,
      @NonNull TextView tvSingerName, @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.imvBtnSelect = imvBtnSelect;
    this.imvBtnSong = imvBtnSong;
    this.imvPlaying = imvPlaying;
    this.tvSelect = tvSelect;
    this.tvSingerName = tvSingerName;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMixCloudBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMixCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root that bind needs; parent only
    // shapes layout params.
    View root = inflater.inflate(R.layout.item_mix_cloud, parent, false);
    // parent must be non-null on this path, since the view is added to it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to RelativeLayout, so a tree with a different root type fails here.
   */
  @NonNull
  public static ItemMixCloudBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.imv_btn_select;
      Button imvBtnSelect = ViewBindings.findChildViewById(rootView, id);
      if (imvBtnSelect == null) {
        break missingId;
      }

      id = R.id.imv_btn_song;
      ImageButton imvBtnSong = ViewBindings.findChildViewById(rootView, id);
      if (imvBtnSong == null) {
        break missingId;
      }

      id = R.id.imv_playing;
      ImageView imvPlaying = ViewBindings.findChildViewById(rootView, id);
      if (imvPlaying == null) {
        break missingId;
      }

      id = R.id.tv_select;
      TextView tvSelect = ViewBindings.findChildViewById(rootView, id);
      if (tvSelect == null) {
        break missingId;
      }

      // R.id.tvSingerName is also used by FragmentSongsSingerBinding; lookups search only under
      // the given root, so the shared id does not mix the two layouts.
      id = R.id.tvSingerName;
      TextView tvSingerName = ViewBindings.findChildViewById(rootView, id);
      if (tvSingerName == null) {
        break missingId;
      }

      id = R.id.tvSongName;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      // Reached only after all six lookups returned non-null views.
      return new ItemMixCloudBinding((RelativeLayout) rootView, imvBtnSelect, imvBtnSong,
          imvPlaying, tvSelect, tvSingerName, tvSongName);
    }
    // Only the first missing id is reported; for example, if tv_select is absent, id is
    // R.id.tv_select and the two later views are never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
