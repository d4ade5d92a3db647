/*
 * Shows a screen that takes an email address and, on tap, posts it as JSON on a background
 * AsyncTask; the server's answer then drives a loading dialog and, on success, swaps this screen
 * for the login screen. The dialog is made in onCreateView and shared with the task. onPreExecute
 * shows it, onPostExecute closes it or turns it into a success or error message, and onDestroyView
 * closes it. A note under the form tells which server language NovelConfig.language selects.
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

public class ForgotPasswordFragment extends Fragment {



    // -------ui components---------
    LoadingDialog loadingDialog;

    AppCompatEditText emailInput;
    //  -----var--------
    LabeledFlag apiResponse;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot, container, false);

        // The dialog is made once per view and reused by every request that this view's button
        // starts.
        loadingDialog = LoadingDialog.create(requireContext());
        loadingDialog.setMessage(requireContext().getResources().getString(R.string.loading));
        loadingDialog.setProgress(0);

        emailInput = (AppCompatEditText) rootView.findViewById(R.id.username);
        Button btnForgot = (Button) rootView.findViewById(R.id.btnForgot);
        TextView languageNote = (TextView) rootView.findViewById(R.id.textView_language_info);

        // Any language value other than "en" shows the Vietnamese server note.
        if (NovelConfig.language.equals("en"))
            languageNote.setText(getResources().getString(R.string.is_server_english));
        else
            languageNote.setText(getResources().getString(R.string.is_server_vietnamese));

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailInput.getText().toString().trim();
                // The email is trimmed first, so blank or whitespace-only input only shows a
                // toast. When ApiHelper.isNetworkAvailable returns false, this handler starts no
                // task.
                if (email.isEmpty()) {
                    Toast.makeText(requireContext(), "Điền Thông Tin Còn Thiếu", Toast.LENGTH_LONG).show();
                }
                else if (ApiHelper.isNetworkAvailable(requireContext())) new ForgotPasswordTask().execute(NovelConfig.urlForgot, email);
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
     * Takes the URL as params[0] and the email as params[1]. It returns the raw response text, or
     * an "Exception: ..." string when building or sending the request throws.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {
        @SuppressWarnings("deprecation")
        protected String requestPasswordReset(String... params) {
            try {
                String urlString = params[0];
                // post data
                JSONObject postData = new JSONObject();
                postData.put("email", params[1]);

                // request
                return ApiHelper.sendPostWithCookies(urlString, postData);
            } catch (Exception e) {
                // Failures are folded into the result string with this prefix, because
                // onPostExecute tells failure from success only by searching the text for
                // "Exception:".
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return requestPasswordReset(params);
        }

        // onPostExecute displays the results of the request
        @Override
        protected void onPostExecute(String result) {
            // The request can finish after the fragment has left its host, and requireContext
            // would then throw IllegalStateException. Returning early skips all UI work.
            if (!isAdded()) return;
            super.onPostExecute(result);

            // A response body that contains "Exception:" anywhere also takes this branch and is
            // shown raw in a toast.
            if (result == null || result.contains("Exception:")) {
                loadingDialog.close();
                Toast.makeText(requireContext(), result, Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    // getEnabled on the parsed flag decides success. On failure its label is the
                    // message shown in the error dialog.
                    apiResponse = ApiHelper.parseResponse(result);
                    if (apiResponse.getEnabled()) {
                        loadingDialog.showSuccess(getResources().getString(R.string.success_sent_email_forgot));
                        NovelConfig.loginRequired = false;
                        FragmentManager fm = getParentFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Removes the fragment that was added under the forgot tag, then puts a
                        // new login screen into the R.id.fragment container under the login tag.
                        ft.remove(fm.findFragmentByTag(getString(R.string.forgot)));
                        ft.replace(R.id.fragment, new FragmentLogin(), getString(R.string.login));
                        ft.commit();

                        ((MainActivity)requireContext()).getSupportActionBar().setTitle(getString(R.string.login));
                    }
                    else loadingDialog.showError(apiResponse.getLabel());
                }
                catch (Exception e) {
                    loadingDialog.showError("Exception: " + e.getMessage());
                }

                // Runs for both parsed outcomes, including a parse that threw, so every
                // non-exception response is logged.
                Log.i("userJson", result);
            }
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is already
            // up when the request starts.
            loadingDialog.show();
            super.onPreExecute();
        }
    }

}
