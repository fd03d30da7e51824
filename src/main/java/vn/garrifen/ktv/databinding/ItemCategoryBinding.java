/*
 * Holds typed references to the CardView root of R.layout.item_category and its ImageView and
 * TextView children. inflate builds the tree and passes its root to bind, which resolves
 * imv_avatar and then tv_name and throws naming the first id it cannot find.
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

public final class ItemCategoryBinding implements ViewBinding {
  /**
   * Kept as CardView so getRoot returns the card itself.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imvAvatar;

  @NonNull
  public final TextView tvName;

  private ItemCategoryBinding(@NonNull CardView rootView, @NonNull ImageView imvAvatar,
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
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not parent, comes back for bind to use.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Any tree with a CardView root and these two ids binds here; another root type throws
   * ClassCastException.
   */
  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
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

      return new ItemCategoryBinding((CardView) rootView, imvAvatar, tvName);
    }
    // For example, if both children are missing, id still holds R.id.imv_avatar, so only that name
    // appears in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
