/*
 * Runs the SDK's sign-in screen. Each button leads to a CometPassport sign-in or registration, or
 * to the Google, Facebook, Twitter or phone helper. The activity registers itself as the model's
 * login event listener, and as its verify listener before each account or guest sign-in. The
 * account fields are read into lastName and lastPassword, so that a verify-code prompt can repeat
 * the same sign-in; lastWasGuest decides whether that repeat is a guest or an account sign-in.
 * Startup waits for the terms dialog when it is needed, and autoSignIn may offer a guest binding
 * before signing in with the kept sign-in type.
 */
package com.soldevel.passport.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.ILoginEventListener;
import com.soldevel.passport.xdsdk.IVerifyListener;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.TwitterHelper;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

/**
 * The SDK's sign-in screen ("works sign in"): terms first when the server asks for them, then the
 * last way signed in again (autologin), else the panel of ways to sign in.
 */
public class MainActivity extends FragmentActivity implements IVerifyListener, ILoginEventListener {
    /**
     * Set by the guest button and cleared by readAccount; requestVerifyCode reads it to pick which
     * sign-in to repeat.
     */
    private boolean lastWasGuest = false;
    private String lastName = "";
    /**
     * Holds the hashed form produced by readAccount, never the text as typed.
     */
    private String lastPassword = "";
    /**
     * Chosen once in onCreate from the SDK's configuration: true sends the third-party button and
     * the binding offer to Twitter, false to Facebook.
     */
    private boolean twitter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(XDHelper.getIdentifier(this, "txwy_sdk_main", "layout"));
        // Registered before any button can be pressed, so the model's login events from this
        // screen reach this activity.
        CometPassport.model().setILoginEventListener(this);

        twitter = TextUtils.equals(XDHelper.getFacebookOrTwitter(this, "txwy_login_facebook_or_twitter"), "twitter");
        ((Button) find("btn_third")).setText(string(twitter ? "SIGNIN_TWITTER" : "SIGNIN_FACEBOOK"));
        find("btn_signin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned raw password isn't needed here, because sign-in sends the hashed
                // lastPassword.
                readAccount();
                signInWithAccount("");
            }
        });
        find("btn_register").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = readAccount();
                // wegames hashes the password it registers itself, as md5(urlencode(password))
                String registered = ThirdParty.isPlatform(MainActivity.this, "wegames") ? password : lastPassword;
                CometPassport.model().registSubmit(MainActivity.this, lastName, registered, "", registered);
            }
        });
        find("btn_guest").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the sign-in starts, so that a verify-code request repeats the guest
                // sign-in rather than the account one.
                lastWasGuest = true;
                CometPassport.model().setIVerifyListener(MainActivity.this);
                CometPassport.model().signWithGuest(MainActivity.this, "", "1");
            }
        });
        find("btn_phone").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CometUtility.openPhoneNumberHtml(MainActivity.this);
            }
        });
        find("btn_third").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twitter) {
                    TwitterHelper.getInstance().login(MainActivity.this);
                } else {
                    FacebookHelper.islogin = true;
                    FacebookHelper.model().doLogin(MainActivity.this);
                }
            }
        });
        find("btn_google").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleHelper.getUsername(MainActivity.this);
            }
        });

        // Until the player agrees, autoSignIn waits: the dialog can't be cancelled, and its only
        // button stores the agreement and then continues.
        if (Utils.isNeedTerms(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(string("TERMS_TEXT"))
                    .setCancelable(false)
                    .setPositiveButton(string("TERMS_AGREE"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SP.putBoolean(MainActivity.this, Constants.TERMS_AGREE, true);
                            autoSignIn();
                        }
                    }).create().show();
        } else {
            autoSignIn();
        }
    }

    /** Signs in again the way the player last did, when started with autologin "true"; after a guest sign-in, offers the guest upgrade once first. */
    private void autoSignIn() {
        // All three must hold: a pending guest reminder, a stored uid other than 0, and a last
        // sign-in as a guest.
        if (SP.getBoolean(this, Constants.IS_ALERT_GUEST_LOGIN, false) && SP.getInt(this, Constants.UID, 0) != 0
                && SP.getBoolean(this, Constants.IS_GUEST_LOGIN, false)) {
            // Removed before the dialog shows, so the binding offer appears only once, even when
            // the player picks later.
            SP.remove(this, Constants.IS_ALERT_GUEST_LOGIN);
            DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Running autoSignIn again finds the reminder gone, so this time it goes on to
                    // the automatic sign-in.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        autoSignIn();
                    } else {
                        // Positive binds with Google; neutral binds with whichever of Twitter or
                        // Facebook is configured.
                        CometPassport.guestbinding(MainActivity.this, which == DialogInterface.BUTTON_POSITIVE ? "google" : twitter ? "twitter" : "facebook");
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(string("GUEST_BINDING_TEXT"))
                    .setPositiveButton(string("SIGNIN_GOOGLE"), choice)
                    .setNeutralButton(string(twitter ? "SIGNIN_TWITTER" : "SIGNIN_FACEBOOK"), choice)
                    .setNegativeButton(string("GUEST_BINDING_LATER"), choice)
                    .create().show();
            // The automatic sign-in waits for the player's choice, and the two binding buttons
            // never go on to it from here.
            return;
        }
        String inType = SP.getString(this, Constants.INTYPE, "");
        // The caller's autologin extra must be exactly the string true, and a sign-in type must
        // have been kept; otherwise the panel just stays shown.
        if (TextUtils.equals(getIntent().getStringExtra("autologin"), "true") && !TextUtils.isEmpty(inType)) {
            CometPassport.model().autoSigninAgain(this, inType);
        }
    }

    /** Reads the account fields; lastPassword is the form the platform signs in with. Returns the password typed. */
    private String readAccount() {
        // An account sign-in or registration clears the guest flag, so a later verify code repeats
        // this account's sign-in.
        lastWasGuest = false;
        // The account name is trimmed, but the password is hashed exactly as typed, spaces
        // included.
        lastName = ((EditText) find("et_account")).getText().toString().trim();
        String password = ((EditText) find("et_password")).getText().toString();
        // Example: on a non-wegames platform with appid A and password p, lastPassword becomes
        // md5("Ap"), written as 32 lower-case hex characters.
        lastPassword = ThirdParty.isPlatform(this, "wegames")
                ? CometUtility.md5(CometUtility.urlencode(password))
                : CometUtility.md5(SP.getString(this, Constants.APPID, "") + password);
        return password;
    }

    private void signInWithAccount(String verifycode) {
        CometPassport.model().setIVerifyListener(this);
        // The first attempt from the sign-in button sends an empty code; requestVerifyCode sends
        // the same name and hash again with the code the player entered.
        CometPassport.model().signIn(this, lastName, lastPassword, verifycode, "", 0, "1");
    }

    /** 8899: asks for the verify code, then signs in again the same way with it. */
    @Override
    public void requestVerifyCode(boolean need) {
        // A plain text field; the code is trimmed and sent even when empty.
        final EditText code = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(string("VERIFY_CODE"))
                .setView(code)
                .setPositiveButton(string("ERROR_CONFIRM"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String verifycode = code.getText().toString().trim();
                        // The flag is read when the player answers, so it reflects the last
                        // sign-in path that was started.
                        if (lastWasGuest) {
                            CometPassport.model().setIVerifyListener(MainActivity.this);
                            CometPassport.model().signWithGuest(MainActivity.this, verifycode, "1");
                        } else {
                            signInWithAccount(verifycode);
                        }
                    }
                }).create().show();
    }

    /** 32203: the service is stopped; shows the server's message. */
    @Override
    public void stopService(String msg) {
        // The button has no action: the dialog just closes and the screen stays as it was.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(string("ERROR_CONFIRM"), null)
                .create().show();
    }

    /**
     * Views are looked up by resource name at runtime, so the layout's ids must match these
     * strings exactly.
     */
    private View find(String id) {
        return findViewById(XDHelper.getIdentifier(this, id, "id"));
    }

    /**
     * String resources are also found by name, so each name used here must exist in the app's
     * resources.
     */
    private String string(String name) {
        return getString(XDHelper.getIdentifier(this, name, "string"));
    }
}
