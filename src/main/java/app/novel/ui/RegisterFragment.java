/*
 * Shows a sign-up form with username, email, password and confirmation, and posts them as JSON on
 * a background AsyncTask. The server's answer drives a loading dialog and, on success, replaces
 * this screen with the login screen. The dialog is made in onCreateView and shared with the task.
 * onPreExecute shows it, onPostExecute closes it or turns it into a success or error message, and
 * onDestroyView closes it. A note tells which server language NovelConfig.language selects.
 */
package app.novel.ui;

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

import com.apps.trudio.FragmentLogin;
import com.apps.trudio.MainActivity;
import com.apps.trudio.R;

import app.model.LabeledFlag;
import app.util.ApiHelper;
import app.util.LoadingDialog;
import app.util.NovelConfig;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    // -------ui components---------
    LoadingDialog loadingDialog;

    AppCompatEditText usernameInput;
    AppCompatEditText emailInput;
    AppCompatEditText passwordInput;
    AppCompatEditText passwordConfirmInput;
    //  -----var--------
    LabeledFlag apiResponse;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // The dialog is made once per view and reused by every registration this view's button
        // starts.
        loadingDialog = LoadingDialog.create(requireContext());
        loadingDialog.setMessage(requireContext().getResources().getString(R.string.loading));
        loadingDialog.setProgress(0);

        Button btnRegister = (Button) rootView.findViewById(R.id.btnRegister);

        usernameInput = (AppCompatEditText) rootView.findViewById(R.id.username);
        emailInput = (AppCompatEditText) rootView.findViewById(R.id.email);
        passwordInput = (AppCompatEditText) rootView.findViewById(R.id.password);
        passwordConfirmInput = (AppCompatEditText) rootView.findViewById(R.id.passwordConfirm);
        TextView languageNote = (TextView) rootView.findViewById(R.id.textView_language_info);

        // Any language value other than "en" shows the Vietnamese server note.
        if (NovelConfig.language.equals("en"))
            languageNote.setText(getResources().getString(R.string.is_server_english));
        else
            languageNote.setText(getResources().getString(R.string.is_server_vietnamese));

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = usernameInput.getText().toString().trim();
                final String email = emailInput.getText().toString().trim();
                final String password = passwordInput.getText().toString().trim();
                final String passwordConfirm = passwordConfirmInput.getText().toString().trim();
                // All four fields are trimmed, passwords included, so surrounding spaces never
                // reach the request. Any blank field only shows a toast. The two passwords are not
                // compared here; both are sent. When ApiHelper.isNetworkAvailable returns false,
                // this handler starts no task.
                if (username.isEmpty() || password.isEmpty() || email.isEmpty() || passwordConfirm.isEmpty()) {
                    Toast.makeText(requireContext(), "Điền Thông Tin Còn Thiếu", Toast.LENGTH_LONG).show();
                }
                else if (ApiHelper.isNetworkAvailable(requireContext()))
                    new RegisterTask().execute(NovelConfig.urlRegistration, username, email, password, passwordConfirm);
            }
        });

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running when the screen goes would leave its dialog on screen.
        loadingDialog.close();
    }


    /**
     * Parameters arrive in the order URL, username, email, password, confirmation. The indexes in
     * requestRegister must match the order passed to execute.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        @SuppressWarnings("deprecation")
        protected String requestRegister(String... params) {
            try {
                String urlString = params[0];
                // post data
                JSONObject postData = new JSONObject();
                postData.put("username", params[1]);
                postData.put("email", params[2]);
                postData.put("password", params[3]);
                postData.put("password_confirmation", params[4]);

                // request
                return ApiHelper.sendPostWithCookies(urlString, postData);
            } catch (Exception e) {
                // Failures come back as text with this prefix, which is the only way onPostExecute
                // recognizes them.
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return requestRegister(params);
        }

        // onPostExecute displays the results of the request
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The request can finish after the fragment has left its host, and requireContext
            // would then throw IllegalStateException. Returning early skips all UI work.
            if (!isAdded()) return;
            // A response body that contains "Exception:" anywhere also takes this branch and
            // appears raw in a toast.
            if (result == null || result.contains("Exception:")) {
                loadingDialog.close();
                Toast.makeText(requireContext(), result, Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    // getEnabled on the parsed flag decides success. On failure its label becomes
                    // the error dialog's message.
                    apiResponse = ApiHelper.parseResponse(result);
                    if (apiResponse.getEnabled()) {
                        loadingDialog.showSuccess(getResources().getString(R.string.success_register));
                        // Clears the shared NovelConfig.loginRequired flag before the login screen
                        // is shown.
                        NovelConfig.loginRequired = false;
                        FragmentManager fm = getParentFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Removes this screen, found by its register tag, before login replaces the
                        // container contents.
                        ft.remove(fm.findFragmentByTag(getString(R.string.register)));
                        ft.replace(R.id.fragment, new FragmentLogin(), getString(R.string.login));
                        ft.commit();

                        ((MainActivity)requireContext()).getSupportActionBar().setTitle(getString(R.string.login));
                    }
                    else loadingDialog.showError(apiResponse.getLabel());
                }
                catch (Exception e) {
                    loadingDialog.showError("Exception: " + e.getMessage());
                }

                // Runs for both parsed outcomes, including a parse that threw.
                Log.i("userJson", result);
            }
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is visible
            // before the request is sent.
            loadingDialog.show();
            super.onPreExecute();
        }
    }

}
