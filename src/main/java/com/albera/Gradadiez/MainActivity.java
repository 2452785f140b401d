/*
 * Hosts the app's web front end in one WebView and manages its login session from stored
 * preferences. On each resume it clears this app's notifications. If both the saved session id and
 * password are present, it posts them to the server's login endpoint, optionally asking for a
 * screen named in the launch intent. If either is empty, it logs out instead. The inner client
 * keeps pages on the app host inside the WebView, turns two session-control URLs into a logout or
 * a switch to the login screen, and hands every other link to an external app. The WebView and
 * context are static, so the static dialog helper works only after onCreate has run.
 */
package com.albera.Gradadiez;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {
    private static final String siteURL_prefix = "stands-app.example";

    private static final String baseSiteURL = "https://app.stands-app.example/";
    /**
     * URL whose cookies getNamedCookie reads; cookies set for other hosts or paths are not seen
     * there.
     */
    private static final String siteURL = "https://app.stands-app.example/";
    private static final String apLogSiteUrl = "https://app.stands-app.example/passwd/ap_access.php?method=log";


    /**
     * Set true in onResume and false in onPause, so it reflects whether this activity is in the
     * foreground.
     */
    public  static boolean isRunning = false;
    /**
     * Assigned in onCreate; askForChangeToScreen dereferences it, so calling that helper before
     * any onCreate throws NullPointerException.
     */
    public static WebView browser;

    public static  Context context;

    /**
     * Splits the cookie header on ";", trims each entry and splits it once at the first "=". For
     * "a=1; tok=x=y; b" with key "tok" the result is "x=y", and with key "b" it is "". It returns
     * null when the key is absent or there are no cookies. The loop does not stop at a match, so
     * with duplicate keys the last one wins.
     */
    public String getNamedCookie(String cookieKey) {
        String cookieDomain = siteURL;
        String allCookies = CookieManager.getInstance().getCookie(cookieDomain);

        String resultValue = null;
        if ((allCookies != null) && ( ! allCookies.isEmpty())) {
            String[] cookies = allCookies.split(";");

            for (String aCookie : cookies) {
                String[] cookieArray = aCookie.trim().split("=", 2);
                if (cookieArray[0].equals(cookieKey)) resultValue = cookieArray.length > 1 ? cookieArray[1] : "";
            }
        }
        return resultValue;
    }


    /**
     * Called from onResume, so notifications posted by PushReceiver disappear once the user opens
     * the app.
     */
    private void cancelAllNotification(Context theContextOfApp)
    {
        NotificationManager notificationManager = (NotificationManager) theContextOfApp.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * Static so it can be called without an activity reference; the dialog uses the WebView's
     * context. "Si, ver" runs the page's changeToScreen function with the name placed as given
     * between double quotes, so the name must not contain a quote to stay valid JavaScript.
     */
    public static void askForChangeToScreen(final String screenName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(browser.getContext());
        builder.setTitle("Nueva alerta");
        builder.setMessage("¿Deseas ver la nueva alerta?");

        builder.setPositiveButton("Si, ver", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browser.loadUrl("javascript:changeToScreen(\"" + screenName + "\");");
                dialog.dismiss();
            }
        });


        builder.setNegativeButton("No, cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_main);

        browser = findViewById(R.id.browser);

        // Cookies must be accepted so the session cookies set in reply to the login post persist
        // and getNamedCookie can read them.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With multiple windows off, links that target a new window load in this same WebView
        // instead of opening one.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);


        // The client must be set before any load so every navigation passes through
        // g10ShouldOverrideUrlLoading.
        browser.setWebViewClient(new UriWebViewClient());

        browser.loadUrl("");
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        isRunning = true;

        cancelAllNotification(context);

        // Missing keys default to "", so an absent credential and an empty one are handled the
        // same way.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
        String appSessID = settings.getString("app_sess_id", "");
        String appSessPass = settings.getString("app_sess_pass", "");


        // Either value empty logs out, which also removes whichever value is still stored.
        if (appSessID.isEmpty() || appSessPass.isEmpty()) {
            closeWebviewSession();
        }
        else {
            Intent intent = getIntent();
            Bundle intentData = intent.getExtras();
        
            String screenCall = "";
            if (intentData != null) {
                screenCall = intentData.getString("loadScreen", "");
                // Removing the extra stops a later resume of the same intent from requesting that
                // screen again.
                intent.removeExtra("loadScreen");
            }
        
        
            // Values are appended as stored, without encoding. With loadScreen "alerts" the query
            // ends "&load=redirect&screen=alerts"; without it, it ends at "load=redirect".
            String sessionURL = "https://app.stands-app.example/passwd/app_web_access.php?mode=wbusrlog&";
            if (!screenCall.isEmpty())
                sessionURL += "sess_id=" + appSessID + "&sess_pass=" + appSessPass
                        + "&platform=android&ver=2_4&load=redirect&screen=" + screenCall;
            else
                sessionURL += "sess_id=" + appSessID + "&sess_pass=" + appSessPass
                        + "&platform=android&ver=2_4&load=redirect";
        
            browser.postUrl(sessionURL, null);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        browser.loadUrl("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Back never navigates WebView history; it asks for confirmation and, on yes, only moves the
     * task to the background.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Salir de GradaDiez");
        builder.setMessage("¿Realmente deseas salir de GradaDiez?");


        builder.setPositiveButton("Si, salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitFromGradaDiez();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("No, continuar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Routes navigation and load failures for the main WebView.
     */
    private class UriWebViewClient extends WebViewClient {

        /**
         * Only connect and timeout errors open ErrorScreen; other codes are just logged. Each
         * qualifying error starts a new ErrorScreen.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Error de carga", String.valueOf(errorCode));

            // -6: failed to connect, -8: connection timed out
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                Intent intent = new Intent(MainActivity.this, ErrorScreen.class);
                startActivity(intent);
            }
        }

        /**
         * Forwards only main-frame failures to the older overload, so failing images or scripts
         * are logged but never open the error screen.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("log", "error: "+error.getDescription().toString() + "; " + request.getUrl().toString());
            if (request.isForMainFrame())
                onReceivedError(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            if (url.equals("http://stands-app.example/passwd/wb_access.php?")) {
            }
        }


        /**
         * Both overloads share one rule set, so older and newer WebView versions behave alike.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return g10ShouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return g10ShouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Returning true stops the WebView from loading the URL. The two control URLs must match
         * exactly, so an extra parameter sends them down the host check instead. A URL with no
         * host, such as mailto:, yields null, fails the comparison and goes to an external app. If
         * no app can open it, the exception is swallowed and nothing happens.
         */
        private boolean g10ShouldOverrideUrlLoading(WebView view, String url) {
            if(url.equals("https://sess-control.stands-app.example/?action=close_session"))
            {
                closeWebviewSession();
                return true;
            }
            else if(url.equals("https://sess-control.stands-app.example/?action=go_login"))
            {
                showLogViewScreen();
                return true;
            }
            else
            {
                String hostURL = Uri.parse(url).getHost();

                if ("app.stands-app.example".equals(hostURL)) {
                    return false;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
        }
    }


    /**
     * moveTaskToBack(true) backgrounds the whole task whatever activity is at its root; this
     * activity is not finished.
     */
    private void exitFromGradaDiez() {
        super.moveTaskToBack(true);
    }

    /**
     * Reads the credentials before removing them, because the logout request still needs them. It
     * removes only the keys that are non-empty and applies only if one was. For id "abc" and
     * password "", only the id is removed, and the post carries sess_id=abc&sess_pass=. The apply
     * call writes asynchronously.
     */
    private void closeWebviewSession()
    {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences(getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPrefs = getSharedPreferences(getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
        String appSessID = sharedPrefs.getString("app_sess_id", "");
        String appSessPass = sharedPrefs.getString("app_sess_pass", "");

        if (!appSessID.isEmpty())
            preferencesEditor.remove("app_sess_id");
        if (!appSessPass.isEmpty())
            preferencesEditor.remove("app_sess_pass");

        if (!appSessID.isEmpty() || !appSessPass.isEmpty())
            preferencesEditor.apply();

        String sessionURL = "https://app.stands-app.example/passwd/app_web_access.php?mode=wbusrulog&sess_id=" + appSessID + "&sess_pass=" + appSessPass + "&platform=android";
        browser.postUrl(sessionURL, null);
    }


    /**
     * Starts AppLogScreen on top; this activity stays in the back stack.
     */
    private void showLogViewScreen()
    {
        Intent intent = new Intent(MainActivity.this, AppLogScreen.class);
        startActivity(intent);
    }

}
