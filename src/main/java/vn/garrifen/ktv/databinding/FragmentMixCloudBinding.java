/*
 * Gives typed access to the views of the fragment_mix_cloud layout. Both inflate overloads inflate
 * that layout and pass its root to bind. bind looks up ten ids in a fixed order and calls the
 * private constructor only once all ten are found. The fields are final, so a binding keeps the
 * views found at bind time, and inflating the layout again needs a new binding.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

/**
 * Holds the fragment_mix_cloud views. bind fills every field or throws, so callers need no null checks.
 */
public final class FragmentMixCloudBinding implements ViewBinding {
  /**
   * The layout's root, typed as RelativeLayout because bind casts the view it is given to that
   * class; getRoot hands back this same view.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final Button btnSearchOnYoutube;

  @NonNull
  public final EditText edtSearch;

  @NonNull
  public final ImageView imvClearSearch;

  @NonNull
  public final LinearLayout llNoData;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final LinearLayout llTagsBar;

  @NonNull
  public final ProgressBar prgLoading;

  @NonNull
  public final RecyclerView rcv;

  @NonNull
  public final RecyclerView tagsBar;

  /**
   * Private, so bind is the only way to build one, and every view it receives has already passed
   * bind's null check.
   */
  private FragmentMixCloudBinding(@NonNull RelativeLayout rootView, @NonNull Button btnSearch, @NonNull Button btnSearchOnYoutube, @NonNull EditText edtSearch, @NonNull ImageView imvClearSearch, @NonNull LinearLayout llNoData, @NonNull LinearLayout llSearch, @NonNull LinearLayout llTagsBar, @NonNull ProgressBar prgLoading, @NonNull RecyclerView rcv, @NonNull RecyclerView tagsBar) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.btnSearchOnYoutube = btnSearchOnYoutube;
    this.edtSearch = edtSearch;
    this.imvClearSearch = imvClearSearch;
    this.llNoData = llNoData;
    this.llSearch = llSearch;
    this.llTagsBar = llTagsBar;
    this.prgLoading = prgLoading;
    this.rcv = rcv;
    this.tagsBar = tagsBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMixCloudBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the LayoutInflater ignores the root's layout_ attributes, because no
    // container exists to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMixCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed, but attach is always false here, so the parent only supplies layout
    // params for the root. When attachToParent is true, addView then attaches the root before bind
    // runs.
    View root = inflater.inflate(R.layout.fragment_mix_cloud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMixCloudBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      // Example: if btnSearch was found but this lookup returns null, the block is left with id
      // equal to R.id.btnSearchOnYoutube. The remaining eight lookups never run.
      id = R.id.btnSearchOnYoutube;
      Button btnSearchOnYoutube = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchOnYoutube == null) {
        break missingId;
      }

      id = R.id.edtSearch;
      EditText edtSearch = ViewBindings.findChildViewById(rootView, id);
      if (edtSearch == null) {
        break missingId;
      }

      id = R.id.imvClearSearch;
      ImageView imvClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (imvClearSearch == null) {
        break missingId;
      }

      id = R.id.llNoData;
      LinearLayout llNoData = ViewBindings.findChildViewById(rootView, id);
      if (llNoData == null) {
        break missingId;
      }

      id = R.id.llSearch;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.llTagsBar;
      LinearLayout llTagsBar = ViewBindings.findChildViewById(rootView, id);
      if (llTagsBar == null) {
        break missingId;
      }

      id = R.id.prgLoading;
      ProgressBar prgLoading = ViewBindings.findChildViewById(rootView, id);
      if (prgLoading == null) {
        break missingId;
      }

      id = R.id.rcv;
      RecyclerView rcv = ViewBindings.findChildViewById(rootView, id);
      if (rcv == null) {
        break missingId;
      }

      id = R.id.tagsBar;
      RecyclerView tagsBar = ViewBindings.findChildViewById(rootView, id);
      if (tagsBar == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast requires the view passed to bind to
      // be a RelativeLayout and throws ClassCastException otherwise.
      return new FragmentMixCloudBinding((RelativeLayout) rootView, btnSearch, btnSearchOnYoutube, edtSearch, imvClearSearch, llNoData, llSearch, llTagsBar, prgLoading, rcv, tagsBar);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, so the message
    // reads like "Missing required view with ID: <package>:id/btnSearchOnYoutube" rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
