/*
 * Wraps one inflated message row. inflate builds the row from its layout and hands the root to
 * bind. bind looks up the time, nick and body TextViews by id, then either returns them with the
 * LinearLayout root or throws, naming the first id it could not find. Callers read the three
 * public fields to fill a row and call getRoot to place it.
 */
package dev.cringe.nachtirc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.cringe.nachtirc.R;

/**
 * Holds a message row's root and its three text views: time, nick and body.
 */
public final class ItemMessageBinding implements ViewBinding {
  /**
   * Root of the row; bind casts whatever root it is given to LinearLayout, so a different root
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textBody;

  @NonNull
  public final TextView textNick;

  @NonNull
  public final TextView textTime;

  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView textBody,
      @NonNull TextView textNick, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.textBody = textBody;
    this.textNick = textNick;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so the call returns the row itself rather than the parent, while
   * the parent still supplies layout params; the row is then added by hand. When attachToParent is
   * true, parent must not be null.
   */
  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a failed lookup it names that view: if text_body
    // exists but text_nick does not, the message names text_nick.
    int id;
    // A break out of this block skips the return and falls through to the exception; only a row
    // with all three views gets past it.
    missingId: {
      id = R.id.text_body;
      TextView textBody = ViewBindings.findChildViewById(rootView, id);
      if (textBody == null) {
        break missingId;
      }

      id = R.id.text_nick;
      TextView textNick = ViewBindings.findChildViewById(rootView, id);
      if (textNick == null) {
        break missingId;
      }

      id = R.id.text_time;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      return new ItemMessageBinding((LinearLayout) rootView, textBody, textNick, textTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
