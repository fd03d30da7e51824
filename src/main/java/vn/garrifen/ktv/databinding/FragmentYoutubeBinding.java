/*
 * Maps the views of the fragment_youtube layout onto nineteen typed, final fields plus the root.
 * Both inflate overloads inflate the layout and pass the root to bind. bind looks the ids up in a
 * fixed order and builds the binding only when each lookup returns a view. If one returns null,
 * bind throws with the resource name of that id. Compared with the other search bindings, this
 * layout adds a karaoke switch with its label, a suggestion row of five text views, a search-box
 * container and a divider.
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

/**
 * Holds the fragment_youtube views. bind fills every field or throws, so callers need no null checks.
 */
public final class FragmentYoutubeBinding implements ViewBinding {
  /**
   * Root view as bind received it, cast to RelativeLayout; getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final LinearLayout ctlSuggest;

  @NonNull
  public final EditText edtSearch;

  @NonNull
  public final ImageView imvClearSearch;

  @NonNull
  public final LinearLayout llNoData;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final LinearLayout llSearchBox;

  @NonNull
  public final LinearLayout llTagsBar;

  @NonNull
  public final ProgressBar prgLoading;

  @NonNull
  public final RecyclerView rcv;

  /**
   * Typed as android.widget.Switch, so the view under this id must be that class or a subclass.
   */
  @NonNull
  public final Switch swKaraoke;

  @NonNull
  public final RecyclerView tagsBar;

  @NonNull
  public final TextView tvKaraokeSwitch;

  /**
   * The five suggestion views are separate fields rather than a list. bind checks them in order, 1
   * to 5, after tvKaraokeSwitch.
   */
  @NonNull
  public final TextView tvSuggest1;

  @NonNull
  public final TextView tvSuggest2;

  @NonNull
  public final TextView tvSuggest3;

  @NonNull
  public final TextView tvSuggest4;

  @NonNull
  public final TextView tvSuggest5;

  /**
   * Declared as plain View, so whatever class the layout uses under this id is accepted.
   */
  @NonNull
  public final View vSearchDivider;

  /**
   * Private and reached only from bind, after every one of the nineteen lookups has returned a
   * non-null view.
   */
  private FragmentYoutubeBinding(@NonNull RelativeLayout rootView, @NonNull Button btnSearch, @NonNull LinearLayout ctlSuggest, @NonNull EditText edtSearch, @NonNull ImageView imvClearSearch, @NonNull LinearLayout llNoData, @NonNull LinearLayout llSearch, @NonNull LinearLayout llSearchBox, @NonNull LinearLayout llTagsBar, @NonNull ProgressBar prgLoading, @NonNull RecyclerView rcv, @NonNull Switch swKaraoke, @NonNull RecyclerView tagsBar, @NonNull TextView tvKaraokeSwitch, @NonNull TextView tvSuggest1, @NonNull TextView tvSuggest2, @NonNull TextView tvSuggest3, @NonNull TextView tvSuggest4, @NonNull TextView tvSuggest5, @NonNull View vSearchDivider) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.ctlSuggest = ctlSuggest;
    this.edtSearch = edtSearch;
    this.imvClearSearch = imvClearSearch;
    this.llNoData = llNoData;
    this.llSearch = llSearch;
    this.llSearchBox = llSearchBox;
    this.llTagsBar = llTagsBar;
    this.prgLoading = prgLoading;
    this.rcv = rcv;
    this.swKaraoke = swKaraoke;
    this.tagsBar = tagsBar;
    this.tvKaraokeSwitch = tvKaraokeSwitch;
    this.tvSuggest1 = tvSuggest1;
    this.tvSuggest2 = tvSuggest2;
    this.tvSuggest3 = tvSuggest3;
    this.tvSuggest4 = tvSuggest4;
    this.tvSuggest5 = tvSuggest5;
    this.vSearchDivider = vSearchDivider;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYoutubeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; layout_ attributes on the root have no container
    // to build params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYoutubeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only provides layout params here because attach is false. addView
    // attaches the root afterwards, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_youtube, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYoutubeBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      // Example: if btnSearch exists but ctlSuggest does not, the block is left here with id =
      // R.id.ctlSuggest. No later id is checked, even if more views are absent.
      id = R.id.ctlSuggest;
      LinearLayout ctlSuggest = ViewBindings.findChildViewById(rootView, id);
      if (ctlSuggest == null) {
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

      id = R.id.llSearchBox;
      LinearLayout llSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (llSearchBox == null) {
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

      id = R.id.swKaraoke;
      // findChildViewById is generic, so the cast happens at this assignment. If the view under
      // swKaraoke is not a Switch, a ClassCastException is thrown here rather than the missing-id
      // exception below.
      Switch swKaraoke = ViewBindings.findChildViewById(rootView, id);
      if (swKaraoke == null) {
        break missingId;
      }

      id = R.id.tagsBar;
      RecyclerView tagsBar = ViewBindings.findChildViewById(rootView, id);
      if (tagsBar == null) {
        break missingId;
      }

      id = R.id.tvKaraokeSwitch;
      TextView tvKaraokeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvKaraokeSwitch == null) {
        break missingId;
      }

      id = R.id.tvSuggest1;
      TextView tvSuggest1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggest1 == null) {
        break missingId;
      }

      id = R.id.tvSuggest2;
      TextView tvSuggest2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggest2 == null) {
        break missingId;
      }

      id = R.id.tvSuggest3;
      TextView tvSuggest3 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggest3 == null) {
        break missingId;
      }

      id = R.id.tvSuggest4;
      TextView tvSuggest4 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggest4 == null) {
        break missingId;
      }

      id = R.id.tvSuggest5;
      TextView tvSuggest5 = ViewBindings.findChildViewById(rootView, id);
      if (tvSuggest5 == null) {
        break missingId;
      }

      id = R.id.vSearchDivider;
      View vSearchDivider = ViewBindings.findChildViewById(rootView, id);
      if (vSearchDivider == null) {
        break missingId;
      }

      // Reached only when all nineteen views were found. The view passed to bind must also be a
      // RelativeLayout, or this cast throws.
      return new FragmentYoutubeBinding((RelativeLayout) rootView, btnSearch, ctlSuggest, edtSearch, imvClearSearch, llNoData, llSearch, llSearchBox, llTagsBar, prgLoading, rcv, swKaraoke, tagsBar, tvKaraokeSwitch, tvSuggest1, tvSuggest2, tvSuggest3, tvSuggest4, tvSuggest5, vSearchDivider);
    }
    // Turns the failing int id back into its package:id/entry resource name so the exception
    // identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
