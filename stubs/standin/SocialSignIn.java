package standin;

import android.text.TextUtils;

/**
 * STAND-IN for the Google, Facebook and Twitter sign-in services (sign-in services are not
 * rebuilt here): each gives back the account a test set on it, and cancels (null) when none is set
 * or it was not set up with an app id.
 */
public class SocialSignIn {
    public static final SocialSignIn GOOGLE = new SocialSignIn("google");
    public static final SocialSignIn FACEBOOK = new SocialSignIn(null);
    public static final SocialSignIn TWITTER = new SocialSignIn(null);

    public static class Account {
        public final String id;
        public final String token;
        /** The e-mail (Google) or the token for business (Facebook). */
        public final String email;

        public Account(String id, String token, String email) {
            this.id = id;
            this.token = token;
            this.email = email;
        }
    }

    private String appId;
    private Account next;
    private Account current;

    private SocialSignIn(String appId) {
        this.appId = appId;
    }

    public synchronized void configure(String appId) {
        this.appId = appId;
    }

    /** A test's call: the account the next sign-in gives back (null: the user cancels). */
    public synchronized void setAccount(Account account) {
        next = account;
    }

    public synchronized Account signIn() {
        current = TextUtils.isEmpty(appId) ? null : next;
        return current;
    }

    public synchronized Account current() {
        return current;
    }

    public synchronized void signOut() {
        current = null;
    }
}
