/*
 * Runs the sign-in screen, which offers e-mail and password sign-in, Facebook and Google Plus
 * login, and a password recovery dialog. Native sign-in validates both fields, shows a progress
 * indicator through EventBus, posts the credentials with UniversalRestClient, and on success
 * stores the reply before the host activity opens its main screen. Facebook and Google sign-in are
 * handed on to the hosting LandingPageActivity, which getActivity() is cast to throughout. Setup
 * follows the fragment lifecycle: onCreate builds the Facebook callback manager, onCreateView
 * inflates rootView, and onActivityCreated looks up views inside it, so the view lookups rely on
 * onCreateView having run.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.LandingPageActivity;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.interfaces.OnFragmentInteractionListener;
import com.zalnotec.iceberg.interfaces.OnLandingActivityStateListener;
import com.zalnotec.iceberg.net.requestor.beans.SignInJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.SignOutJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestDataFactory;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.utils.FacebookHelper;
import com.zalnotec.iceberg.utils.TypeFaceProvider;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.utils.validation.ValidationManager;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordFormatException;
import com.zalnotec.iceberg.utils.validation.exceptions.PasswordShortException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.TextFormatException;

import de.greenrobot.event.EventBus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the sign-in button, the Google button and the forgot-password
 * text, and onClick tells them apart by view id.
 */
public class SignInFragment extends Fragment implements OnLandingActivityStateListener, View.OnClickListener {

    /**
     * Computed per instance from the runtime class, so a subclass would log under its own name.
     */
    private String TAG = getClass().getSimpleName();

    private OnFragmentInteractionListener fragmentInteractionListener;
    private LandingPageActivity landingActivity; // kept for replies that come back after the fragment left
    /**
     * Set in onCreate; onActivityResult forwards to it, so it has to exist before any result can
     * arrive.
     */
    private CallbackManager callbackManager;
    private View rootView;
    private EditText etEmail, etPassword;
    private Button btnSignIn;
    private LoginButton btnLoginWithFacebook;
    private Button btnLoginWithGooglePlus;
    private TextView btnForgotPass;

    public SignInFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = FacebookHelper.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the root view
        rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init the UI
        initUI();
        // initUI must run before initListeners, because the listeners are attached to the fields
        // initUI fills; in the other order those fields would still be null.
        initListeners();
        iniFacebookButton(savedInstanceState);
        iniGoogleSingInButton();
    }

    /**
     * For each signing certificate of the package it logs a Base64-encoded SHA digest under the
     * tag "KeyHash:". If the package or the algorithm isn't found, the exception is swallowed and
     * nothing is logged.
     */
    private void iniHashKeysOnFacebook() {
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    "com.zalnotec.iceberg",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void iniFacebookButton(Bundle savedInstanceState) {
        btnLoginWithFacebook = (LoginButton) rootView.findViewById(R.id.btn_sing_in_with_facebook_sign_in_fragment);
        btnLoginWithFacebook.setTypeface(TypeFaceProvider.getTypeFace(getActivity(), "fonts/ProximaNova-Regular.otf"));

        List<String> requestedPermisions = new ArrayList<>();
        requestedPermisions.add("email");
        // setLoginButton returns the button it is given, and the field is reassigned to that
        // result. The callback runs once FacebookHelper has fetched the user's profile.
        btnLoginWithFacebook = FacebookHelper.setLoginButton(btnLoginWithFacebook, new FacebookHelper.OnUserInfoFetchedListener() {
            @Override
            public void onUserInfoFetched(FacebookHelper.FacebookUser user) {
                // A null user is ignored, so no social sign-in is attempted for it.
                if (user != null) {
                    String name = user.fName;
                    String lastName = user.lName;
                    // The picture URL is built from the Facebook user id, and the profile is
                    // passed to the activity with the network name "facebook".
                    String imageUrl = "https://graph.facebook.com/" + user.id + "/picture?type=large";
                    String email = user.eMail;
                    String socialNetworkName = "facebook";
                    Log.d(TAG, "Facebook on get info" + name + " " + lastName);
                    ((LandingPageActivity) getActivity()).makeIcebergSocialSignIn(email, name, lastName, imageUrl, socialNetworkName);
                }
            }
        }, this);
    }

    /**
     * Clears the activity's Google sign-in flag and gives it a fresh progress dialog each time the
     * fragment's activity is created, so onClick always starts in the sign-in branch.
     */
    private void iniGoogleSingInButton() {
        ((LandingPageActivity) getActivity()).isSingInGooglePlus = false;
        ((LandingPageActivity) getActivity()).mConnectionProgressDialog = new ProgressDialog(getActivity());
        ((LandingPageActivity) getActivity()).mConnectionProgressDialog.setMessage("Signing in...");
        // Looked up in the activity's whole view hierarchy rather than in rootView.
        btnLoginWithGooglePlus = (Button) getActivity().findViewById(R.id.btn_sing_in_with_google_sign_in_fragment);
        btnLoginWithGooglePlus.setOnClickListener(this);
    }

    /**
     * This method allows to init the UI
     */
    private void initUI() {
        etEmail = (EditText) rootView.findViewById(R.id.et_email_sign_in_fragment);
        etPassword = (EditText) rootView.findViewById(R.id.et_password_sign_in_fragment);
        btnSignIn = (Button) rootView.findViewById(R.id.btn_login_sign_in_fragment);
        // Each of the four lookups depends on the ids in fragment_sign_in; a missing id gives
        // null, and a different widget type makes the cast throw.
        btnForgotPass = (TextView) rootView.findViewById(R.id.tv_sign_in_forgot_password);
    }

    private void initListeners() {
        btnSignIn.setOnClickListener(this);
        // Lets the keyboard action on the password field start the same sign-in as the button.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // a hardware Enter calls this on key down and again on key up: sign in once
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    makeIcebergNativeSignIn();
                }
                // Returning true consumes every editor action, including the key-up event that the
                // check above skips.
                return true;
            }
        });
        btnForgotPass.setOnClickListener(this);
    }

    /**
     * Reads both fields and validates the e-mail before the password, so when both are wrong only
     * the e-mail message appears. Only when both checks pass is the progress indicator shown and
     * the request sent.
     */
    private void makeIcebergNativeSignIn() {
        String userEmail = etEmail.getText().toString();
        String userPassword = etPassword.getText().toString();
        ValidationManager validationManager = new ValidationManager();
        try {
            // 2 checks the text as an e-mail, 1 as a password
            validationManager.isValid(userEmail, 2);
            validationManager.isValid(userPassword, 1);

            // Every path after this point hides the indicator again in one of the two response
            // callbacks.
            EventBus.getDefault().post(new ShowProgressEvent(true));
            int method = Request.Method.POST;
            VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.travelapp.example/mobile-api", "/sign-in/", method, VolleyRequestData.getDefaultVolleyHeaders(), SignInJsonObject.class);
            VolleyRequestDataFactory.fillNativeSignInData(volleyRequestData, userEmail, userPassword);
            UniversalRestClient restClient = new UniversalRestClient(getActivity());
            restClient.setVolleyRequestData(volleyRequestData);
            restClient.setVolleyResponseListener(new VolleyResponseListener() {
                @Override
                public <T extends ResponseObject> void onResponseListener(T response) {
                    // Posted sticky, so EventBus keeps the hidden state and delivers it to
                    // subscribers that register afterwards.
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    final SignInJsonObject signInJsonObject = (SignInJsonObject) response;

                    // The preference writes run off the main thread. After that, openMainScreen is
                    // posted back to the UI thread through the activity kept in landingActivity.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StorageManager.saveObjectDataInAppPreferences(signInJsonObject);
                            StorageManager.saveUserCityData(signInJsonObject.data.city);
                            landingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    landingActivity.openMainScreen();
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onResponseErrorListener(String error, String strResponse, String errorJsonObject) {
                    EventBus.getDefault().postSticky(new ShowProgressEvent(false));
                    // The Volley error string is what gets parsed here, while the recovery request
                    // parses errorJsonObject instead.
                    Utils.exceptionParser(getActivity(), error);
                }
            });
            restClient.exec();
        } catch (PasswordShortException e) {
            Toast.makeText(getActivity(), "Very short password", Toast.LENGTH_LONG).show();
        } catch (EmailFormatException e) {
            Toast.makeText(getActivity(), "Bad email format", Toast.LENGTH_LONG).show();
        } catch (PasswordFormatException e) {
            Toast.makeText(getActivity(), "Bad password format", Toast.LENGTH_LONG).show();
        } catch (EmailEmptyException e) {
            Toast.makeText(getActivity(), "Email's field is a empty", Toast.LENGTH_LONG).show();
        } catch (PasswordEmptyException e) {
            Toast.makeText(getActivity(), "Password's field is a empty", Toast.LENGTH_LONG).show();
        } catch (TextFormatException e) {
            // The generic text exceptions only print a stack trace, so the user sees no message
            // for them.
            e.printStackTrace();
        } catch (TextEmptyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host is a LandingPageActivity that also
        // implements OnFragmentInteractionListener.
        fragmentInteractionListener = (OnFragmentInteractionListener) activity;
        landingActivity = (LandingPageActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageChangeListener() {
        // Shows the fragment's class name as a toast each time it is told about a page change.
        Toast.makeText(getActivity().getApplicationContext(), getClass().getSimpleName(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with other ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_login_sign_in_fragment:
                makeIcebergNativeSignIn();
                // Tracked after the call returns, so a regular login is recorded even when
                // validation rejected the input.
                Analytics.trackEvent("Login", "Regular", null);
                break;

            case R.id.btn_sing_in_with_google_sign_in_fragment:
                // The activity flag decides the action: false starts Google sign-in and is
                // tracked, true logs out and is not tracked.
                if (!((LandingPageActivity) getActivity()).isSingInGooglePlus) {
                    ((LandingPageActivity) getActivity()).signInWithGplus();
                    Analytics.trackEvent("Login", "Google", null);
                } else {
                    ((LandingPageActivity) getActivity()).logoutFromGPlus();
                }
                break;

            case R.id.tv_sign_in_forgot_password:
                showPasswordRecoveryDialog();
                break;
        }
    }

    /**
     * Builds an IcebergDialog with a custom e-mail field and shows it with the fragment's own
     * FragmentManager.
     */
    private void showPasswordRecoveryDialog() {
        // Create dialog's message content
        LayoutInflater factory = LayoutInflater.from(
                getActivity());
        // This local rootView hides the field of the same name inside this method.
        final View rootView = factory.inflate(R.layout.dialog_password_recovery, null);
        final EditText email = (EditText) rootView.findViewById(R.id.et_sign_in_password_recovery);

        // Create dialog and set up parameters
        final IcebergDialog dialog = new IcebergDialog();
        dialog.setVerticalButtonsOrientation(false);
        dialog.setTitle(R.string.dialog_title_password_recovery);

        // The positive slot holds the cancel label and only dismisses, while the negative slot
        // holds the send action.
        dialog.setPositiveButton(R.string.dialog_button_cancel, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.dialog_button_send, new IcebergDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                // An empty field sends nothing. The dialog isn't dismissed from this listener
                // either way.
                if (!TextUtils.isEmpty(email.getText().toString())) {
                    performPasswordRecoveryRequest(email.getText().toString());
                }
            }
        });

        dialog.setMessageContent(rootView);

        // Show dialog on the screen
        dialog.show(getFragmentManager());
    }


    /**
     * Posts the address as the "email" attribute and maps the reply onto SignOutJsonObject. It
     * then shows a result dialog through landingActivity, so the dialog still has a fragment
     * manager when the reply comes back.
     */
    private void performPasswordRecoveryRequest(String email) {
        Analytics.trackEvent("Login", "Password Recovery", null);

        EventBus.getDefault().post(new ShowProgressEvent(true));
        int method = Request.Method.POST;
        VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.travelapp.example/mobile-api", "/reset-password/", method, VolleyRequestData.getDefaultVolleyHeaders(), SignOutJsonObject.class);
        volleyRequestData.putAttribute("email", email);
        UniversalRestClient restClient = new UniversalRestClient(getActivity());
        restClient.setVolleyRequestData(volleyRequestData);
        restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                final IcebergDialog dialog = new IcebergDialog();
                dialog.setVerticalButtonsOrientation(true);
                dialog.setTitle(R.string.dialog_title_good_news);

                dialog.setPositiveButton(R.string.dialog_button_gotit, new IcebergDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick() {
                        dialog.dismiss();
                    }
                });

                // Shown on any successful reply; the response object itself is not read.
                dialog.setMessage(R.string.dialog_password_recovery_success);

                // Show dialog on the screen
                dialog.show(landingActivity.getSupportFragmentManager());
            }

            @Override
            public void onResponseErrorListener(String error, String strResponse, String errorJsonObject) {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));

                // Only this exact response string gets the dedicated "let's try again" dialog. Any
                // other failure has its errorJsonObject passed to Utils.exceptionParser.
                if ("e-mail-does-not-exist".equals(strResponse)) {
                    final IcebergDialog dialog = new IcebergDialog();
                    dialog.setVerticalButtonsOrientation(true);
                    dialog.setTitle(R.string.dialog_title_notice);

                    dialog.setPositiveButton(R.string.dialog_button_lets_try_again, new IcebergDialog.OnActionClickListener() {
                        @Override
                        public void onActionClick() {
                            dialog.dismiss();
                        }
                    });

                    dialog.setMessage(R.string.dialog_password_recovery_failure);

                    // Show dialog on the screen
                    dialog.show(landingActivity.getSupportFragmentManager());
                } else {
                    Utils.exceptionParser(getActivity(), errorJsonObject);
                }
            }
        });
        restClient.exec();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to the Facebook callback manager so the LoginButton
        // can finish its login flow, whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
