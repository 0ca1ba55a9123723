/*
 * Binds the network settings form, whose root is a ScrollView, to twelve typed child views. These
 * are a save button, a TLS checkbox and ten TextInputEditText fields for host, port, nick,
 * alternate nick, user, real name, name, autojoin and SASL user and password. inflate builds the
 * tree from R.layout.activity_network_edit and passes its root to bind. bind fetches each child by
 * id and returns a binding only when all twelve exist, otherwise it throws on the first missing
 * one. Callers then read and write the form through the public final fields.
 */
package dev.cringe.nachtirc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dev.cringe.nachtirc.R;

/**
 * The root is a ScrollView, unlike the other screens, so getRoot and the cast in bind use that
 * type.
 */
public final class ActivityNetworkEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final CheckBox checkboxTls;

  @NonNull
  public final TextInputEditText inputAltNick;

  @NonNull
  public final TextInputEditText inputAutojoin;

  @NonNull
  public final TextInputEditText inputHost;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputNick;

  /**
   * Typed as a text field, so the port arrives as text; nothing here converts or range-checks it.
   */
  @NonNull
  public final TextInputEditText inputPort;

  @NonNull
  public final TextInputEditText inputRealname;

  /**
   * Bound the same way as the other inputs; this binding applies no masking or handling of its own
   * to the text.
   */
  @NonNull
  public final TextInputEditText inputSaslPassword;

  @NonNull
  public final TextInputEditText inputSaslUser;

  @NonNull
  public final TextInputEditText inputUser;

  /**
   * All arguments come from bind after its null checks; the constructor only stores them.
   */
  private ActivityNetworkEditBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonSave, @NonNull CheckBox checkboxTls,
      @NonNull TextInputEditText inputAltNick, @NonNull TextInputEditText inputAutojoin,
      @NonNull TextInputEditText inputHost, @NonNull TextInputEditText inputName,
      @NonNull TextInputEditText inputNick, @NonNull TextInputEditText inputPort,
      @NonNull TextInputEditText inputRealname, @NonNull TextInputEditText inputSaslPassword,
      @NonNull TextInputEditText inputSaslUser, @NonNull TextInputEditText inputUser) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.checkboxTls = checkboxTls;
    this.inputAltNick = inputAltNick;
    this.inputAutojoin = inputAutojoin;
    this.inputHost = inputHost;
    this.inputName = inputName;
    this.inputNick = inputNick;
    this.inputPort = inputPort;
    this.inputRealname = inputRealname;
    this.inputSaslPassword = inputSaslPassword;
    this.inputSaslUser = inputSaslUser;
    this.inputUser = inputUser;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root given to bind, typed as ScrollView.
    return rootView;
  }

  @NonNull
  public static ActivityNetworkEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, leaving the root detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root itself, not the parent; the parent, if given,
    // still provides layout params.
    View root = inflater.inflate(R.layout.activity_network_edit, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups follow the field order, from button_save through input_user, and each assigns id
    // first; e.g. if input_port is absent, the seven lookups before it succeed and id is left as
    // R.id.input_port.
    missingId: {
      id = R.id.button_save;
      // findChildViewById looks only below rootView and yields null when the id is not there.
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.checkbox_tls;
      CheckBox checkboxTls = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTls == null) {
        break missingId;
      }

      id = R.id.input_alt_nick;
      TextInputEditText inputAltNick = ViewBindings.findChildViewById(rootView, id);
      if (inputAltNick == null) {
        break missingId;
      }

      id = R.id.input_autojoin;
      TextInputEditText inputAutojoin = ViewBindings.findChildViewById(rootView, id);
      if (inputAutojoin == null) {
        break missingId;
      }

      id = R.id.input_host;
      TextInputEditText inputHost = ViewBindings.findChildViewById(rootView, id);
      if (inputHost == null) {
        break missingId;
      }

      id = R.id.input_name;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.input_nick;
      TextInputEditText inputNick = ViewBindings.findChildViewById(rootView, id);
      if (inputNick == null) {
        break missingId;
      }

      id = R.id.input_port;
      TextInputEditText inputPort = ViewBindings.findChildViewById(rootView, id);
      if (inputPort == null) {
        break missingId;
      }

      id = R.id.input_realname;
      TextInputEditText inputRealname = ViewBindings.findChildViewById(rootView, id);
      if (inputRealname == null) {
        break missingId;
      }

      id = R.id.input_sasl_password;
      TextInputEditText inputSaslPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputSaslPassword == null) {
        break missingId;
      }

      id = R.id.input_sasl_user;
      TextInputEditText inputSaslUser = ViewBindings.findChildViewById(rootView, id);
      if (inputSaslUser == null) {
        break missingId;
      }

      id = R.id.input_user;
      TextInputEditText inputUser = ViewBindings.findChildViewById(rootView, id);
      if (inputUser == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView.
      return new ActivityNetworkEditBinding((ScrollView) rootView, buttonSave, checkboxTls,
          inputAltNick, inputAutojoin, inputHost, inputName, inputNick, inputPort, inputRealname,
          inputSaslPassword, inputSaslUser, inputUser);
    }
    // Only a break reaches this point, so id names the first absent view, shown by its resource
    // name instead of its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
