/*
 * Login screen that checks the entered email and password, posts them to the login URL with an
 * AsyncTask, and on success saves the returned cookie and swaps in the home screen. LoginTask
 * shows the loading dialog first, builds the JSON body in the background, and handles the reply on
 * the main thread only while the fragment is still added. The raw reply carries the response body
 * and an optional cookie joined by a separator. The body is parsed into a LabeledFlag whose
 * enabled state decides success and whose label is the error text. Other buttons open the
 * forgot-password and registration screens over the hidden login fragment.
 */
package com.apps.trudio;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model.LabeledFlag;
import app.novel.ui.ForgotPasswordFragment;
import app.novel.ui.RegisterFragment;
import app.util.ApiHelper;
import app.util.LoadingDialog;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

import org.json.JSONObject;

public class FragmentLogin extends Fragment {
  AppCompatEditText usernameInput;
  AppCompatEditText passwordInput;
  /**
   * The last parsed reply; set and read only in showLoginResult.
   */
  LabeledFlag loginResult;
  LoadingDialog loadingDialog;
  private NovelDatabaseHelper userSession;

  /**
   * Params are ordered url, email, password, as built in the login click handler.
   */
  private class LoginTask extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
      loadingDialog.show();
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      // Runs off the main thread. A failure caught in requestLogin comes back as a string starting
      // with "Exception: ".
      return requestLogin(params);
    }

    @Override
    protected void onPostExecute(String responseText) {
      showLoginResult(responseText);
    }

    protected String requestLogin(String... params) {
      try {
        String urlString = params[0];
        JSONObject parameters = new JSONObject();

        parameters.put("email", params[1]);
        parameters.put("password", params[2]);
        // remember login
        parameters.put("remember", 1);
        // The stored purchase token is sent as token_iap only when it is not empty.
        if (!userSession.getPurchaseToken().isEmpty()) {
          parameters.put("token_iap", userSession.getPurchaseToken());
        }
        // Any exception thrown while building or sending is caught below and returned as text.
        return ApiHelper.sendPostWithCookies(urlString, parameters);
      } catch (Exception e) {
        return "Exception: " + e.getMessage();
      }
    }

    protected void showLoginResult(String responseText) {
      super.onPostExecute(responseText);
      // Nothing is touched once the fragment is detached, since the UI calls below need its
      // activity and resources.
      if (FragmentLogin.this.isAdded()) {
        // A null reply, or one containing "Exception:" anywhere, clears the cookie flag. Only a
        // non-null reply is shown in a toast.
        if (responseText == null || responseText.contains("Exception:")) {
          loadingDialog.hideLoading();
          userSession.setHasCookieStored(false);
          if (responseText != null) {
            Toast.makeText(getActivity(), responseText, Toast.LENGTH_LONG).show();
            return;
          }
          return;
        }
        try {
          // the response body and the cookie are separated by "_____"
          String[] parts = responseText.split("_____", 2);
          loginResult = ApiHelper.parseResponse(parts[0]);
          if (loginResult.getEnabled()) {
            loadingDialog.showSuccess(getResources().getString(R.string.success));
            userSession.setHasCookieStored(true);
            if (parts.length > 1) {
              // The stored purchase token is cleared only when a cookie arrives with the reply.
              userSession.setPurchaseToken("");
              String cookie = parts[1];
              userSession.saveCookie(cookie);
            }

            // replace without addToBackStack leaves no entry to pop back to the login screen.
            NovelConfig.isNestedScreen = false;
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentHome homeFragment = new FragmentHome();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(fragmentManager.findFragmentByTag(getResources().getString(R.string.login)));
            transaction.replace(
                R.id.fragment, homeFragment, getResources().getString(R.string.home));
            transaction.commit();
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.home));
            ((MainActivity)getActivity()).refreshUserData();
          } else {
            userSession.setHasCookieStored(false);
            loadingDialog.showError(loginResult.getLabel());
          }
        } catch (Exception e) {
          userSession.setHasCookieStored(false);
          loadingDialog.showError("Exception: " + e.getMessage());
        }
        // Logs the body part after success, failure and caught exceptions alike.
        Log.i("userJson", responseText.split("_____", 2)[0]);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_login, container, false);

    loadingDialog = LoadingDialog.create(getActivity());
    loadingDialog.setMessage(getActivity().getResources().getString(R.string.loading));
    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    userSession = new NovelDatabaseHelper(getActivity());
    Button forgotPassword = root.findViewById(R.id.btnForgetPass);
    Button toRegister = root.findViewById(R.id.btnRegister);
    Button login = root.findViewById(R.id.btnLogin);
    usernameInput = root.findViewById(R.id.username);
    passwordInput = root.findViewById(R.id.password);
    TextView infoTextView = root.findViewById(R.id.textView_language_info);
    // Any language other than "en" gets the Vietnamese server text.
    if (NovelConfig.language.equals("en")) {
      infoTextView.setText(getResources().getString(R.string.is_server_english));
    } else {
      infoTextView.setText(getResources().getString(R.string.is_server_vietnamese));
    }
    if (NovelConfig.language.equals("en")) {
      Toast.makeText(getActivity(), "Current Audio language is English", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(getActivity(), "Current Audio language is Vietnamese", Toast.LENGTH_LONG).show();
    }
    // Forgot-password and register both replace this fragment with a back-stack entry, so Back
    // returns to login; both set the nested-screen flag.
    forgotPassword.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            NovelConfig.isNestedScreen = true;
            FragmentManager fragmentManager = getParentFragmentManager();
            ForgotPasswordFragment forgotFragment = new ForgotPasswordFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(fragmentManager.findFragmentByTag(getResources().getString(R.string.login)));
            transaction.replace(
                R.id.fragment, forgotFragment, getResources().getString(R.string.forgot));
            transaction.addToBackStack(getResources().getString(R.string.forgot));
            transaction.commit();
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.forgot));
          }
        });
    toRegister.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            NovelConfig.isNestedScreen = true;
            FragmentManager fragmentManager = getParentFragmentManager();
            RegisterFragment registerFragment = new RegisterFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(fragmentManager.findFragmentByTag(getResources().getString(R.string.login)));
            transaction.replace(
                R.id.fragment, registerFragment, getResources().getString(R.string.register));
            transaction.addToBackStack(getResources().getString(R.string.register));
            transaction.commit();
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.register));
          }
        });
    login.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String username = usernameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            // Removes every space in the email, not only at its ends, and writes the cleaned value
            // back to the field; the password is only trimmed.
            username = username.replace(" ", "");
            usernameInput.setText(username);
            // The empty check runs after cleanup, and a network check runs before any task starts.
            if (username.isEmpty() || password.isEmpty()) {
              Toast.makeText(getActivity(), "\u0110i\u1ec1n Th\u00f4ng Tin C\u00f2n Thi\u1ebfu", Toast.LENGTH_LONG).show();
            } else if (ApiHelper.isNetworkAvailable(getActivity())) {
              // Array order matches the params indices read in requestLogin.
              new LoginTask().execute(new String[] {NovelConfig.urlLogin, username, password});
            } else {
              Toast.makeText(
                      getActivity(), getResources().getString(R.string.ket_noi_internet_de_tai_them), Toast.LENGTH_LONG)
                  .show();
            }
          }
        });
    setHasOptionsMenu(true);
    return root;
  }
}
