/*
 * Holds typed references to a FrameLayout root and six children of R.layout.fragment_songs_singer:
 * two ImageViews, a LinearLayout, a ProgressBar, a RecyclerView and a TextView. The inflate
 * overloads build the tree and hand its root to bind. bind resolves every child by id in a fixed
 * order and builds the binding only if all of them are present.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class FragmentSongsSingerBinding implements ViewBinding {
  /**
   * Concrete FrameLayout type lets getRoot return the exact root class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imvSinger;

  @NonNull
  public final ImageView imvSingerTemp;

  @NonNull
  public final LinearLayout llNoData;

  @NonNull
  public final ProgressBar prgLoading;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final TextView tvSingerName;

  private FragmentSongsSingerBinding(@NonNull FrameLayout rootView, @NonNull ImageView imvSinger,
      @NonNull ImageView imvSingerTemp, @NonNull LinearLayout llNoData,
      @NonNull ProgressBar prgLoading, @NonNull RecyclerView rcv, @NonNull TextView tvSingerName) {
    this.rootView = rootView;
    this.imvSinger = imvSinger;
    this.imvSingerTemp = imvSingerTemp;
    this.llNoData = llNoData;
    this.prgLoading = prgLoading;
    this.rcv = rcv;
    this.tvSingerName = tvSingerName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSongsSingerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is inflated detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSongsSingerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the layout root rather than parent depends on attachToRoot being false; adding to
    // parent happens after.
    View root = inflater.inflate(R.layout.fragment_songs_singer, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a FrameLayout, or the cast in the return statement throws ClassCastException.
   */
  @NonNull
  public static FragmentSongsSingerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Field names differ from some ids: imvSinger is read from R.id.imv_singer, so renaming a
      // field does not change which id is looked up.
      id = R.id.imv_singer;
      ImageView imvSinger = ViewBindings.findChildViewById(rootView, id);
      if (imvSinger == null) {
        break missingId;
      }

      id = R.id.imv_singer_temp;
      ImageView imvSingerTemp = ViewBindings.findChildViewById(rootView, id);
      if (imvSingerTemp == null) {
        break missingId;
      }

      id = R.id.llNoData;
      LinearLayout llNoData = ViewBindings.findChildViewById(rootView, id);
      if (llNoData == null) {
        break missingId;
      }

      id = R.id.prgLoading;
      ProgressBar prgLoading = ViewBindings.findChildViewById(rootView, id);
      if (prgLoading == null) {
        break missingId;
      }

      id = R.id.rcv;
      // Typed as the androidx RecyclerView; a view of another class under R.id.rcv fails the
      // implicit cast.
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.tvSingerName;
      TextView tvSingerName = ViewBindings.findChildViewById(rootView, id);
      if (tvSingerName == null) {
        break missingId;
      }

      return new FragmentSongsSingerBinding((FrameLayout) rootView, imvSinger, imvSingerTemp,
          llNoData, prgLoading, rcv, tvSingerName);
    }
    // id holds the first view that was not found, and the message names it by resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
