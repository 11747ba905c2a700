/*
 * Shows the privacy policy HTML bundled in the app's assets inside a WebView, with a banner ad
 * below it. A progress dialog is shown while the page loads and is dismissed once loading
 * finishes. Links tapped in the page keep loading in the same WebView.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.priralin.dailyconfesson.util.AdMobUtils;

public class PrivacyPolicyActivity extends Activity {
    WebView webviewPolicy;
    ProgressDialog progressDialog;
    String StrPrivacyPolicyUrl = "file:///android_asset/privacypolicy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);
        setupUI();

        // Loads the banner ad into layoutAdView using the banner unit id from resources.
        AdMobUtils.loadBannerAdd(this,
                getResources().getString(R.string.admob_banner_ads_id),
                (FrameLayout) findViewById(R.id.layoutAdView));


    }


    private void setupUI() {
        webviewPolicy = (WebView) findViewById(R.id.webviewPolicy);

        loadUrlinWEBView();
    }


    private void loadUrlinWEBView() {
        // JavaScript is turned on before the asset page is requested.
        webviewPolicy.getSettings().setJavaScriptEnabled(true);
        webviewPolicy.loadUrl(StrPrivacyPolicyUrl);
        progressDialog=new ProgressDialog(PrivacyPolicyActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Returning true after loading the URL here keeps every link inside this WebView instead
        // of handing it to another app.
        webviewPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try{
                    // The field is cleared after the first dismissal, so the dialog is dismissed
                    // only once. Any exception here is printed and ignored.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }catch(Exception exception){
                    exception.printStackTrace();
                }
            }

        });
    }

}
