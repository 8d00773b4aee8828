/*
 * Signs the user in with Google, registers the account with the server, then downloads the
 * account's devices into the local database and opens MainActivity. A button click starts the
 * account picker, onActivityResult passes the outcome to handleSignInResult, and its REGISTER
 * request ends by calling updateUI. When an account is already cached, onCreate calls updateUI
 * directly, which skips both the picker and registration. updateUI sends the GET_DEVICES request
 * and replaces the device table with the result. Both requests share the progress bar and the db
 * handle set up in onCreate.
 */
package com.zensanor.wifirelay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG_NAME = "name";
    private static final String TAG_EMAIL = "email";
    /**
     * Request code that onActivityResult matches to pick out the sign-in result; results under any
     * other code are ignored there.
     */
    private static final int RC_SIGN_IN = 100;
    SignInButton signInButton;
    GoogleSignInClient mGoogleSignInClient;
    ProgressBar progressBar;
    DBHandler db;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        signInButton = findViewById(R.id.google_login);
        signInButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progress);
        db = new DBHandler(getApplicationContext());

        // Only the email scope is added to the defaults, and the email is the key sent to both
        // server endpoints: as email when registering and as USERNAME when listing devices.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Null when no one is signed in, in which case updateUI does nothing and the sign-in
        // button is left for the user.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        updateUI(account);
    }


    /**
     * Does nothing for a null account. Otherwise it sends the email as USERNAME to GET_DEVICES and
     * expects back an object holding a devices array. Every element must have all five string
     * fields, or getString throws and the whole load fails. An empty result does nothing at all,
     * so the user stays on this screen with no message.
     */
    private void updateUI(final GoogleSignInAccount acct) {
        if (acct != null){
            HttpTaskUI httpTaskUI = new HttpTaskUI(new HttpTaskUI.Builder() {

                @Override
                public String getUrl() {
                    return Host.GET_DEVICES;
                }

                @Override
                public JSONObject getParam() {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("USERNAME",acct.getEmail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return  param;
                }

                @Override
                public void Completed(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        // The whole list is read before the table is cleared, so that it mirrors
                        // the server list. If parsing fails, the table is kept, the user is told
                        // and MainActivity is not opened.
                        try {
                            JSONArray array = new JSONObject(result).getJSONArray("devices");
                            List<Device> devices = new ArrayList<>();
                            for (int i = 0;i < array.length(); i++){
                                JSONObject object = array.getJSONObject(i);
                                Device device = new Device();
                                device.setMacAddress(object.getString("MAC_DEVICE"));
                                device.setDeviceName(object.getString("DEVICE_NAME"));
                                device.setWiFiName(object.getString("WIFI_NAME"));
                                device.setFirmwareVer(object.getString("FIRMWARE_VER"));
                                device.setLastUpdate(object.getString("LAST_UPDATE"));
                                devices.add(device);
                            }
                            db.clearAllDevice();
                            for (Device device : devices) {
                                db.insertDevice(device);
                            }
                            Intent intent = new Intent(ActivityLogin.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Không tải được danh sách thiết bị", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public ProgressBar getProgressBar() {
                    return progressBar;
                }
            });
            httpTaskUI.execute();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the Google button is given this listener, so any other id falls through the switch
        // with no effect.
        switch (v.getId()) {
            case R.id.google_login:
                signIn();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The Task is built even when the user cancelled the picker; the failure only surfaces
            // as an ApiException inside handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * On success it registers the email and display name, then loads the devices. Completed calls
     * updateUI whatever the register result text is, so an empty or failed registration still goes
     * on to the device request. On ApiException the status code is logged and updateUI(null)
     * returns at once, which leaves the login screen up.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            HttpTaskUI httpTaskUI = new HttpTaskUI(new HttpTaskUI.Builder() {
                @Override
                public String getUrl() {
                    return Host.REGISTER;
                }

                @Override
                public JSONObject getParam() {
                    JSONObject param = new JSONObject();
                    try {
                        param.put(TAG_EMAIL,acct.getEmail());
                        param.put(TAG_NAME,acct.getDisplayName());
                    }catch (Exception ex){
                        Log.e("REGISTER_ERROR",ex.getMessage());
                        ex.printStackTrace();
                    }
                    return param;
                }

                @Override
                public void Completed(String result) {
                    updateUI(acct);
                }

               @Override
                public ProgressBar getProgressBar() {
                    return progressBar;
                }
            });
            httpTaskUI.execute();
        } catch (ApiException e) {
            Log.w("LOGIN RESULT ERROR", "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }
    /**
     * Opens the Google account picker; its outcome comes back through onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
