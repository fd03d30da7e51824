/*
 * Holds the item_singer layout, whose root is a CardView, and keeps direct references to its
 * avatar image and singer-name text. A caller either inflates the layout through inflate, which
 * hands the new tree to bind, or passes an already inflated view straight to bind. bind looks up
 * each child by id once, so later code reads the fields instead of searching the tree again.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class ItemSingerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imvAvatar;

  @NonNull
  public final TextView tvSingerName;

  private ItemSingerBinding(@NonNull CardView rootView, @NonNull ImageView imvAvatar,
      @NonNull TextView tvSingerName) {
    this.rootView = rootView;
    this.imvAvatar = imvAvatar;
    this.tvSingerName = tvSingerName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSingerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSingerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view separately keeps root as the layout's own top view. With
    // true, LayoutInflater would return the parent, and bind would search the wrong view. The
    // parent still supplies layout params when one is given.
    View root = inflater.inflate(R.layout.item_singer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSingerBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The lookup order decides which id is reported: if both imv_avatar and tvSingerName are
      // absent, the message names imv_avatar because its check runs first.
      id = R.id.imv_avatar;
      ImageView imvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imvAvatar == null) {
        break missingId;
      }

      id = R.id.tvSingerName;
      TextView tvSingerName = ViewBindings.findChildViewById(rootView, id);
      if (tvSingerName == null) {
        break missingId;
      }

      // The cast requires the bound view to be a CardView; any other root throws
      // ClassCastException here.
      return new ItemSingerBinding((CardView) rootView, imvAvatar, tvSingerName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
