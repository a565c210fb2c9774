/*
 * Runs the sign-up screen of the landing activity. It collects first name, last name, email and
 * password, validates them locally, and sends a sign-up POST through the REST client. On success
 * it stores the returned user data on a worker thread and then asks the landing activity to open
 * the main screen. The Facebook and Google buttons hand the social sign-in over to the host
 * LandingPageActivity. Every click is also reported to the host, and a progress indicator is shown
 * and hidden through EventBus events around the network call.
 */
package com.zalnotec.iceberg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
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
import com.zalnotec.iceberg.activities.PrivacyAndPolicyActivity;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.interfaces.OnFragmentInteractionListener;
import com.zalnotec.iceberg.interfaces.OnLandingActivityStateListener;
import com.zalnotec.iceberg.net.requestor.beans.SignUpJsonObject;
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

public class SignUpFragment extends Fragment implements OnLandingActivityStateListener, View.OnClickListener {
  private final String TAG = SignUpFragment.class.getName();
  /**
   * Set in onAttach. It receives the clicked view id after every click that onClick handles.
   */
  private OnFragmentInteractionListener fragmentInteractionListener;
  private LandingPageActivity landingActivity; // kept for replies that come back after the fragment left
  private Button btnSignUp;
  private TextView tvTermsAndConditions;
  private TextView tvPrivacePolice;
  private EditText etFirsrName;
  private EditText etLastName;
  private EditText etEmail;
  private EditText etPassword;
  private LoginButton btnLoginWithFacebook;
  private Button btnLoginWithGooglePlus;
  /**
   * Created in onCreate and fed by onActivityResult. The Facebook login button gets its login
   * outcome through it.
   */
  private CallbackManager callbackManager;
  /**
   * The inflated layout. Every findViewById lookup goes through it, so they work only after
   * onCreateView has run.
   */
  private View rootView;
  /**
   * Set just before the sign-up request is executed.
   */
  private long startTime;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here, before any view exists, so it is ready when onActivityResult forwards a login
    // result.
    callbackManager = FacebookHelper.init(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initUI must run before initListeners, because initListeners attaches this fragment as click
    // listener to the views initUI found. All four steps need rootView from onCreateView.
    initUI();
    initListeners();
    iniFacebookButton(savedInstanceState);
    iniGoogleSingInButton();
  }

  /**
   * Takes a SHA digest of each signing certificate of the package and logs it Base64-encoded. A
   * failed package lookup or digest creation is caught and nothing is logged.
   */
  private void iniHashKeysOnFacebook() {
    try {
      PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.zalnotec.iceberg", PackageManager.GET_SIGNATURES);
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
    btnLoginWithFacebook = (LoginButton) rootView.findViewById(R.id.btn_sing_up_with_facebook_sign_up_fragment);
    btnLoginWithFacebook.setTypeface(TypeFaceProvider.getTypeFace(getActivity(), "fonts/ProximaNova-Regular.otf"));
    List<String>  permisions = new ArrayList<>();
    permisions.add("email");
    // FacebookHelper configures the button and returns it. The listener runs once the user profile
    // has been fetched.
    btnLoginWithFacebook = FacebookHelper.setLoginButton(btnLoginWithFacebook, new FacebookHelper.OnUserInfoFetchedListener() {
      @Override
      public void onUserInfoFetched(FacebookHelper.FacebookUser facebookUser) {

        // A null profile is ignored, so nothing happens and no message is shown.
        if (facebookUser != null) {
          String firsName = facebookUser.fName;
          String lastName = facebookUser.lName;
          // The avatar address is built from the profile id on the public Graph picture endpoint,
          // asking for the large size.
          String avatar = "https://graph.facebook.com/" + facebookUser.id + "/picture?type=large";
          String email = facebookUser.eMail;
          // The token passed on is this constant string, not a value taken from the fetched
          // profile.
          String accessToken = "facebook";


          Log.d(TAG, "Facebook on get info" + firsName + " " + lastName);
          ((LandingPageActivity) getActivity()).makeIcebergSocialSignIn(email, firsName, lastName, avatar, accessToken);
        }

      }
    }, this);

  }

  /**
   * Reads the four fields and validates them, and only then builds and runs the sign-up POST. Any
   * validation failure shows one toast and sends nothing.
   */
  private void makeSignUp() {
    String password =  etPassword.getText().toString();
    String email = etEmail.getText().toString();
    String firstName = etFirsrName.getText().toString();
    String lastName = etLastName.getText().toString();
    ValidationManager validationManager = new ValidationManager();
    try {
      // The checks run in this order and stop at the first exception. For example, with an empty
      // email and a short password only the email toast appears. Both names use the same check
      // mode.
      validationManager.isValid(email, 2);
      validationManager.isValid(password, 1);
      validationManager.isValid(firstName, 0);
      validationManager.isValid(lastName, 0);

          // Progress is shown only after all four checks passed, so a failed check never leaves
          // the indicator visible.
          EventBus.getDefault().post(new ShowProgressEvent(true));
          VolleyRequestData volleyRequestData = new VolleyRequestData("https://www.service.example/mobile-api", "/sign-up/", Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(), SignUpJsonObject.class);
          // The factory fills the body of the already configured request. The response is parsed
          // as SignUpJsonObject, which the success listener casts back to.
          VolleyRequestDataFactory.fillSignUpData(volleyRequestData, email, password, firstName, lastName);
          UniversalRestClient restClient = new UniversalRestClient(getActivity());
          restClient.setVolleyRequestData(volleyRequestData);
          restClient.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T response) {
              // Posted as a sticky event, so it stays available to subscribers that register
              // later.
              EventBus.getDefault().postSticky(new ShowProgressEvent(false));
              final SignUpJsonObject signUpJsonObject = (SignUpJsonObject) response;
              // Both saves run on a worker thread. Only after both finish does it switch back to
              // the UI thread to open the main screen, so the stored user and city data are in
              // place first.
              Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                  StorageManager.saveObjectDataInAppPreferences(signUpJsonObject);
                  StorageManager.saveUserCityData(signUpJsonObject.data.city);
                  // runOnUiThread posts openMainScreen to the main thread, because UI work cannot
                  // run on this worker thread.
                  landingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      landingActivity.openMainScreen();
                    }
                  });


                }
              });
              thread.start();
            }

            @Override
            public void onResponseErrorListener(String respone, String tag, String exception) {
              EventBus.getDefault().postSticky(new ShowProgressEvent(false));
              // The raw error response is handed to Utils.exceptionParser to report to the user.
              Utils.exceptionParser(getActivity(), respone);

            }
          });
          startTime = System.currentTimeMillis();
          // The result comes back through one of the two listener methods above.
          restClient.exec();



    } catch (TextEmptyException e) {
      Toast.makeText(getActivity(), "FirstName or LastName field is a empty", Toast.LENGTH_LONG).show();
      e.printStackTrace();
    } catch (TextFormatException e) {
      Toast.makeText(getActivity(), "Bad FirstName or LastName  format", Toast.LENGTH_LONG).show();
      e.printStackTrace();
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
    }
  }

  private void iniGoogleSingInButton() {
    // The Google button is handled in onClick like the other views.
    btnLoginWithGooglePlus = (Button) rootView.findViewById(R.id.btnSingUpWithGoogleFragment);
    btnLoginWithGooglePlus.setOnClickListener(this);
  }

  private void initUI() {
    etFirsrName = (EditText) rootView.findViewById(R.id.et_first_name_sign_up_fragment);
    etLastName = (EditText) rootView.findViewById(R.id.et_last_name_sign_up_fragment);
    etEmail = (EditText) rootView.findViewById(R.id.et_email_sign_up_fragment);
    etPassword = (EditText) rootView.findViewById(R.id.et_password_sign_in_fragment);
    btnSignUp = (Button) rootView.findViewById(R.id.btn_sign_up_sign_up_fragment);
    tvTermsAndConditions = (TextView) rootView.findViewById(R.id.tv_terms_and_conditions_sign_up_fragment);
    tvPrivacePolice = (TextView) rootView.findViewById(R.id.tv_privacy_police_sign_up_fragment);
  }

  private void initListeners() {
    btnSignUp.setOnClickListener(this);
    tvTermsAndConditions.setOnClickListener(this);
    tvPrivacePolice.setOnClickListener(this);
  }

  /**
   * Both casts throw ClassCastException at attach time unless the host is a LandingPageActivity
   * that also implements OnFragmentInteractionListener.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    fragmentInteractionListener = (OnFragmentInteractionListener) activity;
    landingActivity = (LandingPageActivity) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPageChangeListener() {

  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id. Ids not listed fall to default and do nothing here.
    switch (v.getId()) {
      case R.id.btn_sign_up_sign_up_fragment:
        makeSignUp();
        break;
      // Terms and privacy open the same activity and differ only in the SHOW_TYPE extra.
      case R.id.tv_terms_and_conditions_sign_up_fragment: {
        Intent intent = new Intent(getActivity(), PrivacyAndPolicyActivity.class);
        intent.putExtra(PrivacyAndPolicyActivity.SHOW_TYPE, PrivacyAndPolicyActivity.TERMS_AND_CONDIONS);
        startActivity(intent);
        break;
      }
      case R.id.tv_privacy_police_sign_up_fragment: {
        Intent intent = new Intent(getActivity(), PrivacyAndPolicyActivity.class);
        intent.putExtra(PrivacyAndPolicyActivity.SHOW_TYPE, PrivacyAndPolicyActivity.PRIVACY_POLICY);
        startActivity(intent);
        break;
      }
      case R.id.btnSingUpWithGoogleFragment:
        //start sign in with Google+
        if (!((LandingPageActivity) getActivity()).isSingInGooglePlus) {
          ((LandingPageActivity) getActivity()).signInWithGplus();
        } else {
          ((LandingPageActivity) getActivity()).logoutFromGPlus();
        }
        break;
      default:
        break;
    }
    // Runs after every branch, unknown ids included, so the host sees each click.
    fragmentInteractionListener.onFragmentInteraction(v.getId());
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
  }

  /**
   * Forwards every activity result to the Facebook callback manager, whatever its request code, so
   * the login button receives its outcome.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    //call callbackManager result method
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }
}
