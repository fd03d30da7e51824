/*
 * Holds typed references to the CardView root of R.layout.item_language and its ImageView and
 * TextView children. inflate builds the tree and passes its root to bind. bind resolves imv_avatar
 * and then tv_name, and throws naming the first id it cannot find.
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

public final class ItemLanguageBinding implements ViewBinding {
  /**
   * Kept as CardView so getRoot returns the card itself.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imvAvatar;

  @NonNull
  public final TextView tvName;

  private ItemLanguageBinding(@NonNull CardView rootView, @NonNull ImageView imvAvatar,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.imvAvatar = imvAvatar;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not parent, is returned for bind.
    View root = inflater.inflate(R.layout.item_language, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Uses the same ids and root type as ItemCategoryBinding.bind, so either class can bind a tree
   * from the other's layout.
   */
  @NonNull
  public static ItemLanguageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.imv_avatar;
      ImageView imvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemLanguageBinding((CardView) rootView, imvAvatar, tvName);
    }
    // For example, if both children are missing, id still holds R.id.imv_avatar, so only that name
    // is reported.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
