/*
 * Binds the admin password dialog layout: a close button, ten digit buttons, a delete button, four
 * indicator images and a content container under a RelativeLayout root. inflate creates the tree
 * and passes it to bind. bind runs seventeen lookups in a fixed order and builds the object only
 * when every one succeeds, so a constructed binding never holds a null field. The buttons and
 * images are public final fields for other code to attach listeners to and change. The binding
 * itself keeps no input or password state.
 */
package vn.garrifen.ktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.garrifen.ktv.R;

public final class LayoutAdminPasswordDialogBinding implements ViewBinding {
  /**
   * The root stays private and is reached through getRoot, which returns it with its concrete
   * RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  /**
   * Each digit button has its own field, button0 to button9. Nothing in this class maps a button
   * to a digit value, so that mapping belongs wherever listeners are set.
   */
  @NonNull
  public final ImageButton button0;

  @NonNull
  public final ImageButton button1;

  @NonNull
  public final ImageButton button2;

  @NonNull
  public final ImageButton button3;

  @NonNull
  public final ImageButton button4;

  @NonNull
  public final ImageButton button5;

  @NonNull
  public final ImageButton button6;

  @NonNull
  public final ImageButton button7;

  @NonNull
  public final ImageButton button8;

  @NonNull
  public final ImageButton button9;

  @NonNull
  public final ImageButton buttonDell;

  /**
   * The four indicator images are separate fields rather than an array. Code that steps through
   * them must address each one by name, and the count is fixed at four by the fields declared
   * here.
   */
  @NonNull
  public final ImageView icInput1;

  @NonNull
  public final ImageView icInput2;

  @NonNull
  public final ImageView icInput3;

  @NonNull
  public final ImageView icInput4;

  /**
   * The LinearLayout type is enforced only by the cast at assignment in bind. A different view
   * class under llContent therefore fails with ClassCastException at bind time, not later.
   */
  @NonNull
  public final LinearLayout llContent;

  private LayoutAdminPasswordDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ImageButton button0, @NonNull ImageButton button1,
      @NonNull ImageButton button2, @NonNull ImageButton button3, @NonNull ImageButton button4,
      @NonNull ImageButton button5, @NonNull ImageButton button6, @NonNull ImageButton button7,
      @NonNull ImageButton button8, @NonNull ImageButton button9, @NonNull ImageButton buttonDell,
      @NonNull ImageView icInput1, @NonNull ImageView icInput2, @NonNull ImageView icInput3,
      @NonNull ImageView icInput4, @NonNull LinearLayout llContent) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.button0 = button0;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.buttonDell = buttonDell;
    this.icInput1 = icInput1;
    this.icInput2 = icInput2;
    this.icInput3 = icInput3;
    this.icInput4 = icInput4;
    this.llContent = llContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAdminPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // For callers with no container at hand; the view is never attached, and layout params come
    // from whoever adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAdminPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps root as the layout's top view, which is
    // what bind needs. Inflating with true would return the parent instead.
    View root = inflater.inflate(R.layout.layout_admin_password_dialog, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAdminPasswordDialogBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // btnClose is checked first. When it is absent, no other view is looked up, and the message
      // names btnClose even if later ids are missing too.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.button0;
      ImageButton button0 = ViewBindings.findChildViewById(rootView, id);
      if (button0 == null) {
        break missingId;
      }

      id = R.id.button1;
      ImageButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      ImageButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button3;
      ImageButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button4;
      ImageButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.button5;
      ImageButton button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button6;
      ImageButton button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = R.id.button7;
      ImageButton button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = R.id.button8;
      ImageButton button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = R.id.button9;
      ImageButton button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      // buttonDell is looked up after all ten digits. A layout missing both button9 and buttonDell
      // reports button9.
      id = R.id.buttonDell;
      ImageButton buttonDell = ViewBindings.findChildViewById(rootView, id);
      if (buttonDell == null) {
        break missingId;
      }

      id = R.id.icInput1;
      ImageView icInput1 = ViewBindings.findChildViewById(rootView, id);
      if (icInput1 == null) {
        break missingId;
      }

      id = R.id.icInput2;
      ImageView icInput2 = ViewBindings.findChildViewById(rootView, id);
      if (icInput2 == null) {
        break missingId;
      }

      id = R.id.icInput3;
      ImageView icInput3 = ViewBindings.findChildViewById(rootView, id);
      if (icInput3 == null) {
        break missingId;
      }

      id = R.id.icInput4;
      ImageView icInput4 = ViewBindings.findChildViewById(rootView, id);
      if (icInput4 == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned a view; the cast requires the root passed
      // in to be a RelativeLayout.
      return new LayoutAdminPasswordDialogBinding((RelativeLayout) rootView, btnClose, button0,
          button1, button2, button3, button4, button5, button6, button7, button8, button9,
          buttonDell, icInput1, icInput2, icInput3, icInput4, llContent);
    }
    // id still holds the value assigned just before the failing lookup, so the exception names
    // exactly one missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
