/*
 * Shows the signed-in Google account's name, email and round avatar, and signs the user out after
 * a confirm dialog. onCreateView builds a sign-in client with the same options as the login screen
 * and reads the cached account. signOut then clears the local device table and returns to
 * ActivityLogin.
 */
package com.zensanor.wifirelay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zensanor.wifirelay.database.DBHandler;
import com.squareup.picasso.Picasso;

public class FragmentAccount extends Fragment {

    GoogleSignInClient mGoogleSignInClient;
    ImageView ivAvatar;
    Button btnLogout;
    TextView tvDisplayName, tvEmail;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        tvDisplayName = view.findViewById(R.id.tv_display_name);
        tvEmail = view.findViewById(R.id.tv_email);
        btnLogout = view.findViewById(R.id.btn_logout);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // signOut later calls this instance, so it is built with the same options used at login.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity().getApplicationContext(), gso);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity().getApplicationContext());
        // With no cached account, the text views and avatar keep whatever the layout gives them.
        if (account != null){
            String displayName = account.getDisplayName();
            String email = account.getEmail();
            // An account without a profile photo has a null URL, so Picasso is asked to load only
            // when a URL exists. CircleTransform crops the image round before it fills ivAvatar.
            if (account.getPhotoUrl() != null) {
                Picasso.get().load(account.getPhotoUrl()).transform(new CircleTransform()).into(ivAvatar);
            }
            tvDisplayName.setText(displayName);
            tvEmail.setText(email);
        }
        btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setCancelable(false) means the dialog cannot be dismissed by Back or by
                    // touching outside it, so the user must pick a button. The empty negative
                    // handler just lets the dialog close.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.btn_logout)
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage(R.string.logout_question)
                            .setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    signOut();
                                }
                            })
                            .setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setCancelable(false).show();

                }
            });
        return view;
    }
    /**
     * The listener is bound to the activity, so it is dropped if the activity stops before
     * sign-out finishes. onComplete runs on success and on failure alike, so the table is cleared
     * and the login screen opened either way.
     */
    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        DBHandler dbHandler = new DBHandler(getActivity().getApplicationContext());
                        // Leaves no devices stored while no one is signed in; ActivityLogin
                        // refills the table only after a new device list has been read.
                        dbHandler.clearAllDevice();
                        Intent intent = new Intent(getActivity(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }
}
