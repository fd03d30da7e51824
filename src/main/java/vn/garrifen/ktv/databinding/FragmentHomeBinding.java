/*
 * Holds typed references to a RelativeLayout root and seven views in R.layout.fragment_home: three
 * RelativeLayout containers, three ImageButtons and one TextView. The inflate overloads create the
 * view tree and pass its root to bind. bind looks up each child by id and throws if any is absent;
 * otherwise it builds the binding through the private constructor.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Stored as the concrete RelativeLayout so getRoot can return it without a cast by the caller.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout btnHddSongs;

  @NonNull
  public final RelativeLayout btnSearchSong;

  @NonNull
  public final RelativeLayout btnSingers;

  @NonNull
  public final ImageButton iBtnHddSong;

  @NonNull
  public final ImageButton iBtnSearchSong;

  @NonNull
  public final ImageButton iBtnSingers;

  @NonNull
  public final TextView tvHomeSearchOnline;

  private FragmentHomeBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout btnHddSongs, @NonNull RelativeLayout btnSearchSong,
      @NonNull RelativeLayout btnSingers, @NonNull ImageButton iBtnHddSong,
      @NonNull ImageButton iBtnSearchSong, @NonNull ImageButton iBtnSingers,
      @NonNull TextView tvHomeSearchOnline) {
    this.rootView = rootView;
    this.btnHddSongs = btnHddSongs;
    this.btnSearchSong = btnSearchSong;
    this.btnSingers = btnSingers;
    this.iBtnHddSong = iBtnHddSong;
    this.iBtnSearchSong = iBtnSearchSong;
    this.iBtnSingers = iBtnSingers;
    this.tvHomeSearchOnline = tvHomeSearchOnline;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the returned root is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root itself, which bind requires;
    // parent only supplies layout params here.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // parent must be non-null on this path, since the view is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to RelativeLayout, so a tree with another root type throws ClassCastException
   * instead of binding.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnHddSongs;
      // The local variable's type fixes the expected class; a view of an unrelated class under
      // this id fails the implicit cast with ClassCastException rather than returning null.
      RelativeLayout btnHddSongs = ViewBindings.findChildViewById(rootView, id);
      if (btnHddSongs == null) {
        break missingId;
      }

      // Checked in order, so if btnSearchSong is absent the loop of checks stops here with id set
      // to R.id.btnSearchSong, and later views are never looked up.
      id = R.id.btnSearchSong;
      RelativeLayout btnSearchSong = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSong == null) {
        break missingId;
      }

      id = R.id.btnSingers;
      RelativeLayout btnSingers = ViewBindings.findChildViewById(rootView, id);
      if (btnSingers == null) {
        break missingId;
      }

      id = R.id.iBtnHddSong;
      ImageButton iBtnHddSong = ViewBindings.findChildViewById(rootView, id);
      if (iBtnHddSong == null) {
        break missingId;
      }

      id = R.id.iBtnSearchSong;
      ImageButton iBtnSearchSong = ViewBindings.findChildViewById(rootView, id);
      if (iBtnSearchSong == null) {
        break missingId;
      }

      id = R.id.iBtnSingers;
      ImageButton iBtnSingers = ViewBindings.findChildViewById(rootView, id);
      if (iBtnSingers == null) {
        break missingId;
      }

      id = R.id.tvHomeSearchOnline;
      TextView tvHomeSearchOnline = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeSearchOnline == null) {
        break missingId;
      }

      // All seven lookups succeeded, so each constructor argument is non-null.
      return new FragmentHomeBinding((RelativeLayout) rootView, btnHddSongs, btnSearchSong,
          btnSingers, iBtnHddSong, iBtnSearchSong, iBtnSingers, tvHomeSearchOnline);
    }
    // Reached only through a break; the message reports the first missing id only, even if several
    // views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
