package com.melnonix.wallet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int BACKGROUND = 0xFF100942;
    private static final int GOLD = 0xFFFFDE52;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Request code that onActivityResult matches to route the picker result back to pendingFiles.
     */
    private static final int PICK_RECEIPT = 0x00D6;

    /**
     * Bound to the main looper, so delayed delivery attempts run on the UI thread where the
     * WebView is used.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    private ProgressBar progress;
    private ImageView splash;
    /**
     * File-chooser callback from the page, held until onActivityResult or destroyWeb answers it; a
     * new chooser answers the old one with null first, so at most one is outstanding.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * Host taken from the normalized appUrl; handleNavigation compares every navigation with it,
     * so connectTo sets it before loading.
     */
    private String approvedHost;
    private String appUrl;
    /**
     * Code waiting for delivery, where empty means none; it is mirrored in the pending_referral
     * preference so it survives restarts until the page accepts it.
     */
    private String pendingRef = "";
    /**
     * Set when handleNavigation hands a link to another app, so that onResume reloads the page on
     * return.
     */
    private boolean launchedPaymentBrowser = false;
    /**
     * True from connectTo until showSetup or showConnectionError; showConnectionError acts only
     * while it is true, so only the first error of a connection replaces the screen.
     */
    private boolean connected = false;
    private boolean pageReady = false;
    /**
     * Code the page last accepted; a matching code is not sent again until connectTo or
     * onNewIntent clears this.
     */
    private String lastDeliveredInvite = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(0xFF22065B);
        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        setContentView(root);
        readReferral(getIntent());
        // A link in the launching intent wins; a code saved by an earlier run is used only when
        // this launch brought none.
        if (pendingRef.isEmpty()) {
            pendingRef = getSharedPreferences("investmint", MODE_PRIVATE).getString("pending_referral", "");
        }
        // The bundled asset is the last fallback and is checked at most once per install.
        if (pendingRef.isEmpty()) readBundledInstallReferral();

        // The same resource is also the reference inside isApprovedUrl, so this passes exactly
        // when the resource normalizes to a non-empty address.
        String candidate = getString(R.string.backend_app_url).trim();
        if (isApprovedUrl(candidate)) {
            connectTo(candidate);
        } else {
            showSetup("This build has no valid HTTPS backend URL. Contact the app publisher.");
        }
    }

    /** Reads a referral code bundled in the app assets, only once per install. */
    private void readBundledInstallReferral() {
        SharedPreferences prefs = getSharedPreferences("investmint", MODE_PRIVATE);
        if (prefs.getBoolean("bundled_install_referral_seen_v21", false)) return;
        // The seen flag is written before reading, so a missing or invalid file is not tried again
        // on later launches.
        prefs.edit().putBoolean("bundled_install_referral_seen_v21", true).apply();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("install_referral.txt"), StandardCharsets.UTF_8))) {
            String code = reader.readLine();
            if (code == null) return;
            // For example " ab12cd34 " becomes "AB12CD34" and passes the 8 to 20 character check,
            // while a 7-character code is dropped.
            code = code.trim().toUpperCase(Locale.US);
            if (code.matches("[A-Z0-9]{8,20}")) {
                pendingRef = code;
                prefs.edit().putString("pending_referral", code).apply();
            }
        } catch (IOException ignored) {
            // No bundled referral file.
        }
    }

    /** Stores a valid referral code until it can be delivered to an appropriate signup screen. */
    private void readReferral(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = data.getScheme();
        String host = data.getHost();
        // Because && binds tighter than ||, either custom scheme needs the host register, and the
        // HTTPS form needs that host and the exact path.
        boolean accepted = "investmint".equalsIgnoreCase(scheme) && "register".equalsIgnoreCase(host)
                || "melnonix".equalsIgnoreCase(scheme) && "register".equalsIgnoreCase(host)
                || "https".equalsIgnoreCase(scheme) && "wallet-downloads.example".equalsIgnoreCase(host) && "/download/open.php".equals(data.getPath());
        if (!accepted) return;
        String ref = data.getQueryParameter("ref");
        // For example ref=abc12345 is accepted and stored as ABC12345; a missing parameter or one
        // with symbols leaves the earlier pending code unchanged.
        if (ref == null || !ref.matches("[A-Za-z0-9]{8,20}")) return;
        pendingRef = ref.toUpperCase(Locale.US);
        getSharedPreferences("investmint", MODE_PRIVATE).edit()
                .putString("pending_referral", pendingRef).apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this link instead of the
        // launch intent.
        setIntent(intent);
        readReferral(intent);
        if (web != null && !pendingRef.isEmpty()) {
            // Resetting the retry count and the delivered marker lets a new code, even one equal
            // to the last, be offered again after 200 ms.
            referralRetryCount = 0;
            lastDeliveredInvite = "";
            ui.postDelayed(this::deliverReferralIfReady, 200);
        }
    }

    /** Reads only a code in the INVESTMINT_REF: format; other clipboard text is ignored. */
    private String referralFromClipboard() {
        try {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (manager == null || !manager.hasPrimaryClip()) return "";
            ClipData clip = manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() < 1) return "";
            CharSequence value = clip.getItemAt(0).getText();
            if (value == null) return "";
            String text = value.toString().trim();
            // The anchors require the whole trimmed text to be the prefix plus one 8 to 20
            // character code; any extra text gives an empty result.
            Matcher matcher = Pattern.compile("^INVESTMINT_REF:([A-Za-z0-9]{8,20})$").matcher(text);
            return matcher.matches() ? matcher.group(1).toUpperCase(Locale.US) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, delivery is tried again after 350 ms.
        if (hasFocus) ui.postDelayed(this::deliverReferralIfReady, 350);
    }

    /**
     * Counts retries for the current code; capped at 8 in the result handler and reset on each new
     * page or connection.
     */
    private int referralRetryCount = 0;

    private void deliverReferralIfReady() {
        WebView target = web;
        // Delivery needs a live, loaded page and a focused window, so the clipboard fallback below
        // is read only while the window has focus.
        if (target == null || !connected || !pageReady || !hasWindowFocus() || isFinishing()) return;
        // The clipboard is read only when no pending code exists.
        String code = pendingRef == null || pendingRef.isEmpty() ? referralFromClipboard() : pendingRef;
        // The pattern allows only uppercase letters and digits, which every stored code satisfies
        // because readers upper-case it first.
        if (code == null || !code.matches("[A-Z0-9]{8,20}") || code.equals(lastDeliveredInvite)) return;
        // JSONObject.quote turns the code into a JavaScript string literal; the callback receives
        // the result JSON-encoded, so string results arrive with quotes, as "\"applied\"".
        target.evaluateJavascript("(function(){return typeof window.InvestMintReceiveReferral==='function'?window.InvestMintReceiveReferral("+JSONObject.quote(code)+"):'not-ready'})()", value -> {
            // If the WebView was replaced or destroyed while the script ran, the result is
            // ignored.
            if (web != target) return;
            if ("\"applied\"".equals(value) || "\"used\"".equals(value) || "\"saved-logged-in\"".equals(value)) {
                lastDeliveredInvite = code;
                referralRetryCount = 0;
                // Only a code that came from pendingRef clears the saved preference; a clipboard
                // code is just recorded in lastDeliveredInvite.
                if (code.equals(pendingRef)) {
                    pendingRef = "";
                    getSharedPreferences("investmint", MODE_PRIVATE).edit().remove("pending_referral").apply();
                }
            } else if ("\"logged-in\"".equals(value) || "\"manual-entry\"".equals(value)) {
                // No retry for these results.
            } else if (referralRetryCount < 8) {
                // Any other result, such as not-ready, retries every 650 ms, at most 8 times, so
                // the last retry comes about 5.2 s after the first attempt.
                referralRetryCount++;
                ui.postDelayed(this::deliverReferralIfReady, 650);
            }
        });
    }

    /** Returns https://host/app/ for an HTTPS URL with path /, /app or /app/; anything else yields an empty string. */
    private String normalize(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (!value.startsWith("https://")) return "";
        Uri uri;
        try { uri = Uri.parse(value); } catch (Exception error) { return ""; }
        String host = uri.getHost();
        // Rejects hosts ending in .example, localhost, hosts of only digits and dots, user info in
        // the authority, explicit ports and fragments.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
                || host.endsWith(".example") || host.equals("localhost") || host.matches("[0-9.]+")
                || uri.getAuthority() == null || uri.getAuthority().contains("@")
                || uri.getPort() != -1 || uri.getFragment() != null) return "";
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!path.isEmpty() && !path.equals("/") && !path.equals("/app") && !path.equals("/app/")) return "";
        if (uri.getQuery() != null) return "";
        return "https://" + host.toLowerCase(Locale.US) + "/app/";
    }

    private boolean isApprovedUrl(String input) {
        // Both sides are normalized, so the allowed path forms and different host letter cases
        // compare equal.
        String approved = normalize(getString(R.string.backend_app_url));
        return !approved.isEmpty() && approved.equals(normalize(input));
    }

    private int dp(float value) {
        // For example 42 dp at a density of 2.75 is 115.5, which rounds to 116 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(7), dp(6), dp(7), dp(6));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFF8131CB));
        return button;
    }

    private LinearLayout baseLayout() {
        // Clearing root first lets each caller replace whatever screen was showing before.
        root.removeAllViews();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(22), dp(30), dp(22), dp(26));
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.addView(layout);
        root.addView(scroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return layout;
    }

    private void showSetup(String message) {
        // Clearing connected before destroying the WebView makes showConnectionError ignore any
        // error callbacks that arrive afterwards.
        connected = false;
        destroyWeb();
        LinearLayout layout = baseLayout();
        layout.addView(text("INVEST MINT", 29, GOLD, true));
        layout.addView(text("Server configuration required", 21, WHITE, true));
        layout.addView(text(message, 14, 0xFFDDD1F7, false));
        layout.addView(text("This app only connects to the publisher's configured HTTPS server.", 12, 0xFFAAA0D1, false));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void connectTo(String candidate) {
        // The retry button passes appUrl back here, so the address is normalized and approved
        // again on every connection.
        String normalized = normalize(candidate);
        if (!isApprovedUrl(normalized)) {
            showSetup("This backend is not approved for this app build.");
            return;
        }
        appUrl = normalized;
        approvedHost = Uri.parse(normalized).getHost();
        connected = true;
        pageReady = false;
        lastDeliveredInvite = "";
        referralRetryCount = 0;
        // Any earlier WebView is torn down and the screen cleared before the new one is built.
        destroyWeb();
        root.removeAllViews();
        splash = null;

        FrameLayout webContainer = new FrameLayout(this);
        root.addView(webContainer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        // JavaScript is required for the referral and back-button hooks that evaluateJavascript
        // calls.
        s.setJavaScriptEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // Always load from the network.
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // File and content access are turned off, and mixed content is refused.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView ignored, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier unanswered chooser is closed with null before the new callback
                // replaces it.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                try {
                    // The picked image returns through onActivityResult under PICK_RECEIPT.
                    startActivityForResult(Intent.createChooser(intent, "Select payment receipt"), PICK_RECEIPT);
                } catch (ActivityNotFoundException error) {
                    // If no app can pick content, the callback is answered with null and cleared
                    // before returning false.
                    pendingFiles.onReceiveValue(null);
                    pendingFiles = null;
                    return false;
                }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                return handleNavigation(request.getUrl(), request.isForMainFrame());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, String raw) {
                // The older overload has no frame information, so every URL is handled as a
                // main-frame navigation.
                return handleNavigation(Uri.parse(raw), true);
            }

            @Override
            public void onPageFinished(WebView ignored, String url) {
                if (progress != null) progress.setVisibility(View.GONE);
                if (splash != null) {
                    ViewGroup parent = (ViewGroup) splash.getParent();
                    if (parent != null) parent.removeView(splash);
                    splash = null;
                }
                // The second attempt at 1100 ms gives the page's hook more time to register after
                // loading finishes.
                pageReady = true;
                referralRetryCount = 0;
                ui.postDelayed(() -> deliverReferralIfReady(), 200);
                ui.postDelayed(() -> deliverReferralIfReady(), 1100);
            }

            @Override
            public void onReceivedSslError(WebView ignored, SslErrorHandler handler, SslError error) {
                // The load is cancelled instead of continued, and the WebView is replaced by the
                // error screen.
                handler.cancel();
                String reason = explainSslError(error);
                showConnectionError("HTTPS certificate problem: " + reason + ". Correct the certificate on the server before signing in or making payments.");
            }

            @Override
            public void onReceivedError(WebView ignored, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the screen; failed images or scripts are
                // ignored.
                if (request.isForMainFrame()) showConnectionError("Cannot reach the website. Check network, DNS and HTTPS.");
            }

            @Override
            public void onReceivedHttpError(WebView ignored, WebResourceRequest request, WebResourceResponse response) {
                // For example, a 404 on the main page shows "Website returned HTTP 404".
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    showConnectionError("Website returned HTTP " + response.getStatusCode() + ". Check deployment/hosting.");
                }
            }
        });

        webContainer.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        progress = new ProgressBar(this);
        webContainer.addView(progress, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
        splash = new ImageView(this);
        splash.setImageResource(R.drawable.investmint_splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The splash is added last so it covers the WebView and spinner until onPageFinished
        // removes it.
        webContainer.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String startUrl = appUrl;
        if (!pendingRef.isEmpty()) startUrl += "?ref=" + Uri.encode(pendingRef);
        web.loadUrl(startUrl);
    }

    private boolean handleNavigation(Uri uri, boolean mainFrame) {
        String scheme = uri.getScheme();
        // Returning true blocks the load, so URLs without a scheme never open.
        if (scheme == null) return true;
        // Returning false lets the WebView load pages on the approved host itself.
        if (scheme.equalsIgnoreCase("https") && approvedHost.equalsIgnoreCase(uri.getHost())) return false;
        // In subframes any HTTPS address may load in place, while other schemes are blocked
        // without opening anything.
        if (!mainFrame) return !"https".equalsIgnoreCase(scheme);
        // Other HTTPS pages, tel: and mailto: open externally; other schemes open nothing.
        if (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("mailto")) {
            try {
                // The flag is set before starting so onResume reloads on return, and cleared again
                // if no app could open the link.
                launchedPaymentBrowser = true;
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
                launchedPaymentBrowser = false;
            }
        }
        return true;
    }

    private String explainSslError(SslError error) {
        if (error == null) return "verification failed";
        // Maps the primary error to the reason text shown on the error screen; any unlisted code
        // falls back to the generic chain message.
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID: return "invalid certificate date (check device date/time and certificate)";
            case SslError.SSL_INVALID: return "invalid certificate or certificate chain";
            case SslError.SSL_UNTRUSTED: return "not trusted (check the complete certificate chain and issuer)";
            case SslError.SSL_EXPIRED: return "certificate has expired";
            case SslError.SSL_NOTYETVALID: return "certificate is not valid yet (also check device time)";
            case SslError.SSL_IDMISMATCH: return "domain name does not match the certificate";
            default: return "invalid certificate or certificate chain";
        }
    }

    private void showConnectionError(String message) {
        // Acts only while connected, so several error callbacks from one load produce a single
        // error screen.
        if (!connected) return;
        connected = false;
        destroyWeb();
        LinearLayout layout = baseLayout();
        layout.addView(text("⚠ Connection unavailable", 23, GOLD, true));
        layout.addView(text(message, 14, WHITE, false));
        layout.addView(text("Your wallet balance has not changed. No transaction can be confirmed by this screen.", 12, 0xFFCCC2EE, false));

        Button retry = button("Retry securely");
        layout.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        // connectTo checks appUrl again and rebuilds a fresh WebView.
        retry.setOnClickListener(v -> connectTo(appUrl));

        Button browser = button("Check HTTPS in your browser");
        layout.addView(browser, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        browser.setOnClickListener(v -> {
            // Opens the address in a browser only when it still normalizes to the approved URL.
            if (isApprovedUrl(appUrl)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))); } catch (Exception ignored) { }
            }
        });
        layout.addView(text("If the browser also warns, do not continue. Fix the HTTPS certificate on hosting first.", 12, 0xFFBBB1D4, false));
        layout.addView(text("Server settings are controlled by the app publisher.", 12, 0xFFBBB1D4, false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_RECEIPT && pendingFiles != null) {
            // A cancelled or failed pick yields null, which the page treats as no file chosen.
            Uri[] result = resultCode == RESULT_OK ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : null;
            pendingFiles.onReceiveValue(result);
            pendingFiles = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // Returning to the activity retries delivery after 500 ms, by which time the window
            // usually has focus.
            ui.postDelayed(this::deliverReferralIfReady, 500);
            if (launchedPaymentBrowser) {
                launchedPaymentBrowser = false;
                // Reloads after an external link so the page picks up changes made while the user
                // was away.
                web.reload();
            }
        }
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (web != null) {
            // Let the web application handle back first; without its handler,
            // go back in the WebView history or finish.
            web.evaluateJavascript(
                    "(function(){if(typeof window.goBackFromAndroid==='function'){window.goBackFromAndroid();return 'handled'}return 'missing'})()",
                    value -> {
                        // Without the hook, the WebView goes back in its history if it can, and
                        // finishes the activity otherwise; any other result leaves the screen as
                        // it is.
                        if ("\"missing\"".equals(value) && web != null && web.canGoBack()) {
                            web.goBack();
                            return;
                        }
                        if ("\"missing\"".equals(value)) finish();
                    });
        } else {
            // With no WebView, the setup and error screens use the default back behavior.
            super.onBackPressed();
        }
    }

    private void destroyWeb() {
        pageReady = false;
        if (web != null) {
            WebView dying = web;
            // The field is cleared before destroying, so pending callbacks that compare against
            // web treat the old view as gone.
            web = null;
            dying.stopLoading();
            ViewGroup parent = (ViewGroup) dying.getParent();
            // The view is detached from its parent before destroy is called.
            if (parent != null) parent.removeView(dying);
            dying.destroy();
        }
        progress = null;
        splash = null;
        // An open file chooser is answered with null so the page does not wait for a file that
        // will never come.
        if (pendingFiles != null) {
            pendingFiles.onReceiveValue(null);
            pendingFiles = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyWeb();
        super.onDestroy();
    }
}
