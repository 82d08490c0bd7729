/*
 * A fragment whose whole view is a WebView that loads the URL from its arguments, with JavaScript
 * on and a bridge object the page can call. Through the bridge the page signs in by phone, reports
 * a finished web payment, or closes itself, and each of these removes the fragment. The payment
 * outcome goes to the listener in CometOptions.m_payment_delegete. Whichever comes first,
 * paySuccess or the view being destroyed, takes and clears that listener, so it hears only once.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;

/**
 * Shows the argument "url" in a WebView. The page talks back through the "txwy" JavaScript
 * interface: phone-number sign-in, the web pay outcome, and close.
 */
public class WebViewsShow extends Fragment {
    /** The page belongs to the sign-in flow (shown in the sign-in screen's fl_content). */
    private final boolean isSignInFlow;

    public WebViewsShow(boolean isSignInFlow) {
        this.isSignInFlow = isSignInFlow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageBridge(), "txwy");
        // Needs arguments holding "url"; a fragment created without arguments fails here because
        // getArguments returns null.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the web pay page closed before it said paid
        SDKTxwyPassport.PaymentListener listener = CometOptions.m_payment_delegete;
        CometOptions.m_payment_delegete = null;
        if (listener != null) {
            listener.onCancel();
        }
    }

    /** What the pages call. */
    public class PageBridge {
        /**
         * Bridge methods run on a WebView thread, not the main thread, hence the post to
         * runOnUiThread.
         */
        @JavascriptInterface
        public void phoneLogin(final String phoneNumber, final String code) {
            final Activity act = getActivity();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page is removed before the sign-in starts.
                    close();
                    CometPassport.model().signInWithPhoneNumber(act, phoneNumber, code);
                }
            });
        }

        @JavascriptInterface
        public void paySuccess(final String skuJson) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the listener before close makes the later onDestroyView find null,
                    // so a paid purchase is not also reported as cancelled.
                    SDKTxwyPassport.PaymentListener listener = CometOptions.m_payment_delegete;
                    CometOptions.m_payment_delegete = null;
                    if (listener != null) {
                        listener.onPayment(new SkuDetails(skuJson));
                    }
                    close();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            // getFragmentManager is null once the fragment is detached; then there is nothing to
            // remove.
            if (getFragmentManager() != null) {
                // commitAllowingStateLoss lets the removal happen even after the activity has
                // saved its state, where commit would throw.
                getFragmentManager().beginTransaction().remove(WebViewsShow.this).commitAllowingStateLoss();
            }
        }
    }
}
