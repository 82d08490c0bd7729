/*
 * Builds a dialog with a captcha picture above a text field and shows it at once, while the
 * picture loads on a background thread. On confirm it repeats the sign-in or registration with the
 * typed code. The user name, password and confirm value are read from saved state under
 * xd_temp_uname, xd_temp_password and xd_temp_confirm; missing ones become empty strings.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldevel.passport.xdsdk.utils.SP;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

/** The xindong partner's captcha: shows its picture, takes the code, and signs in or registers again. */
public class XDCaptcha {
    private static XDCaptcha m_obj = null;
    private Activity mActivity;

    public static XDCaptcha getInstance(Activity ctx) {
        if (m_obj == null) {
            m_obj = new XDCaptcha();
        }
        // Every call replaces the activity, so show builds its views and dialog on the activity of
        // the latest getInstance caller.
        m_obj.mActivity = ctx;
        return m_obj;
    }

    /** type "login" signs in again, "register" registers again, with the code entered. */
    public void show(final String type) {
        final Activity ctx = mActivity;
        // nextInt(900000) gives 0 to 899999, so the number always has six digits, 100000 to
        // 999999. The same number goes in the picture URL and is sent with the sign-in, so the
        // code is checked against this picture.
        final int identifier = new Random().nextInt(900000) + 100000;
        final ImageView image = new ImageView(ctx);
        final EditText code = new EditText(ctx);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image);
        layout.addView(code);
        // The download runs off the main thread, where Android forbids network calls; only
        // setImageBitmap is posted back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL("https://partner-a.example/captcha?identifier=" + identifier).openStream()) {
                    // decodeStream returns null for data that is not an image, which leaves the
                    // picture blank.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed download only leaves the picture empty; the dialog still takes a
                    // code.
                    e.printStackTrace();
                }
            }
        }.start();
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(XDHelper.getIdentifier(ctx, "CAPTCHA_TITLE", "string")))
                .setView(layout)
                .setPositiveButton(ctx.getString(XDHelper.getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String captcha = code.getText().toString().trim();
                        String username = SP.getString(ctx, "xd_temp_uname", "");
                        // Any type other than "login" takes the registration path.
                        if (type.equals("login")) {
                            CometPassport.model().signIn(ctx, username, SP.getString(ctx, "xd_temp_password", ""), "", captcha, identifier, "1");
                        } else {
                            String confirm = SP.getString(ctx, "xd_temp_confirm", "");
                            CometPassport.model().registSubmit(ctx, username, confirm, captcha, confirm);
                        }
                    }
                }).create().show();
    }
}
