/*
 * Signs the user in with a Google account and turns that account into an app account without a
 * typed password. onCreate tries a silent sign-in first and falls back to the interactive Google
 * picker, whose result comes back through onActivityResult. Both paths meet in handleSignInResult.
 * createOrLogin derives a password from the e-mail and tries authUser. When that fails it
 * registers with createNewUser; when it succeeds it updates the nickname. Success stores the
 * credentials and opens the splash screen, while a Google or server failure leads to the
 * create-account screen.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.util.HashMap;
import java.util.zip.CRC32;

public class LoginGoogleSignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that onActivityResult matches to recognise the result of the sign-in intent.
     */
    private final static int RC_SIGN_IN = 9001;
    private static final String TAG = "LoginGoogleSignInActivity";
    private final Activity mContext = this;
    private Activity mActivity;
    private GoogleApiClient googleApiClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar can return null when the theme has no action bar, so it is checked
        // before hiding.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        LPApplication.sendGoogleAnalyticsScreenView("signup");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_login_google_sign_in);

        mActivity = this;
        setResult(Activity.RESULT_CANCELED);


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes unresolvable connection errors to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        // A result that is not yet done is not awaited; the code goes straight to the interactive
        // intent below.
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            GoogleSignInResult result = opr.get();
            // A cached result that failed also falls through to the interactive sign-in.
            if(result.isSuccess()){
                Log.d("TEST", "Got cached sign-in");
                handleSignInResult(result);
                return;
            }
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("TEST", "onConnectionFailed:" + connectionResult);
        // Without Google services the user is sent to the manual create-account screen instead.
        startActivity(LPApplication.getInstance().getCreateAccountIntent());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Results for any other request code are ignored.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
    }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.v("TEST", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, log in or create the account.
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.v("TEST", "acct.getDisplayName():" + acct.getDisplayName());
            Log.v("TEST", "acct.getDisplayName():" + acct.getEmail());
            // The Google e-mail becomes the app login and the display name the nickname.
            createOrLogin(acct.getEmail(), acct.getDisplayName());
        }else{
            // A cancelled or failed Google sign-in falls back to the manual create-account screen.
            startActivity(LPApplication.getInstance().getCreateAccountIntent());
            finish();

        }


    }

    private void createOrLogin(final String userEmail, final String userNickname) {

        // The password is a CRC32 of the device id hash and the e-mail
        final CRC32 crc32 = new CRC32();
        String pwd = LPApplication.android_id_md5 + userEmail;
        // getBytes uses the platform default charset. getValue() is an unsigned 32-bit checksum
        // sent as its decimal string, so a value of 305419896 becomes the password "305419896".
        // The same android_id_md5 and e-mail therefore always give the same password.
        crc32.update(pwd.getBytes());

        (new LPAsyncTask<String, Void, LPResponse>(mContext) {
            @Override
            protected LPResponse doInBackground(String... params) {
                // The task takes no parameters; the e-mail, nickname and checksum reach it as
                // captured final values.
                LPResponse lpResponse = null;

                try {
                    // Login is tried first, and only a failed login leads to registration with the
                    // same derived password, so a returning user on this device is signed in
                    // rather than registered again.
                    lpResponse = LPApplication.getInstance().getAccountService().authUser(userEmail, String.valueOf(crc32.getValue()));
                    if (!lpResponse.ok){
                        lpResponse = LPApplication.getInstance().getAccountService().createNewUser(userEmail, String.valueOf(crc32.getValue()), userNickname);
                    }else{
                        // The result of the nickname update is not checked; lpResponse remains the
                        // login response.
                        LPApplication.getInstance().getAccountService().updateUserNickName(userNickname);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    // An exception from any of the three calls becomes UNKNOWN_ERROR, so
                    // onPostExecute takes the failure branch.
                    lpResponse = new LPResponse(LPResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                }

                return lpResponse;
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                try {
                    if (result.ok) {
                        Settings.setLastUserLogin(userEmail);
                        // Saves the derived password as the last password, so the regular login
                        // form is prefilled with it.
                        Settings.setLastUserPassword(String.valueOf(crc32.getValue()));
                        Intent myIntent = LPApplication.getInstance().getSplashIntent();
                        startActivity(myIntent);
                        finish();
                    } else {
                        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_auth_failed), Toast.LENGTH_SHORT);
                        if(googleApiClient!= null){

                            // Revoking access drops the cached Google sign-in, so the next attempt
                            // asks for an account again instead of succeeding silently.
                            Auth.GoogleSignInApi.revokeAccess(googleApiClient);
                        }
                        try {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("mLogin", String.valueOf(userEmail));
                            map.put("userNickname", String.valueOf(userNickname));
                            map.put("serverAnswer", String.valueOf(result.strServerResponse));
                            FlurryAgent.logEvent("CREATE USER", map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After any server failure the user is moved to manual registration.
                        startActivity(LPApplication.getInstance().getCreateAccountIntent());
                        finish();

                    }
                } catch (Exception e) {
                    // Exceptions raised while handling the result are logged; err_unknown is shown
                    // only when the response carries error text.
                    Log.e(TAG, "", e);
                    if (result != null && result.strErr != null && result.strErr.length() > 0) {
                        LPApplication.getInstance().showToast(getString(R.string.err_unknown), Toast.LENGTH_SHORT);
                    }
                }


            }
        }).executeInThreadPool();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving clears cookies and plays the right-slide exit animation.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}
