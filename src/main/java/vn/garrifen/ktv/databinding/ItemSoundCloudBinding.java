/*
 * Binds item_sound_cloud, a RelativeLayout row holding a song name, a singer name, a playing
 * image, a song button, and a select button with its label. inflate builds the view tree and
 * passes it to bind. bind resolves all six children by id in a fixed order and stores them in
 * final fields, so the row can be updated through fields without repeated lookups.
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

public final class ItemSoundCloudBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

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

  private ItemSoundCloudBinding(@NonNull RelativeLayout rootView, @NonNull Button imvBtnSelect,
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
  public static ItemSoundCloudBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater creates no layout params for the root; they come from
    // whichever container the view is added to later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSoundCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_sound_cloud, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly; the
    // one-argument inflate always passes false, so it never reaches this line.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSoundCloudBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.imv_btn_select;
      // The local variable's type forces a cast on the lookup's generic result. A view of another
      // class under imv_btn_select throws ClassCastException here instead of reaching the
      // missing-id message.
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

      // Reached only when all six lookups found a view; the cast requires the root to be a
      // RelativeLayout.
      return new ItemSoundCloudBinding((RelativeLayout) rootView, imvBtnSelect, imvBtnSong,
          imvPlaying, tvSelect, tvSingerName, tvSongName);
    }
    // Reached only after a break, with id holding the resource id of the view that was not found.
    // getResourceName turns it into a readable package:type/name string for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
