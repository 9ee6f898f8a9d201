/*
 * Exercises MainActivity under Robolectric through Start's helpers: launches from the launcher or
 * from a link, simulated page loads, and direct calls into the WebView's client callbacks.
 * Assertions read back what the shadow WebView last loaded or evaluated, the pending_referral
 * entry in the "investmint" preferences, and which views are on screen. Tests play the page's side
 * by feeding JSON-quoted strings such as "\"applied\"" into the last JavaScript callback. Each
 * test launches its own activity, and the controller and activity fields always hold the latest
 * launch.
 */
package com.melnonix.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "https://wallet.melnonix.test/app/";
    private static final String LINK = "investmint://register?ref=abcd1234";
    /**
     * Replaced on every launch; newIntent, pause, resume and windowFocusChanged in the tests act
     * on the most recent activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private WebView launch(String link) {
        controller = Start.launch(link);
        activity = controller.get();
        return web();
    }

    /**
     * Looked up anew on each call because the error screen and its retry replace the WebView; the
     * retry test relies on this to reach the new instance.
     */
    private WebView web() {
        return Start.find(activity, WebView.class);
    }

    /**
     * Only the last evaluated script is kept, so tests check it right after the step that should
     * evaluate; null means nothing has been evaluated yet.
     */
    private static String script(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Comparing this callback by identity with an earlier one shows whether a new evaluation
     * happened in between.
     */
    private static ValueCallback<String> page(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascriptCallback();
    }

    /**
     * Package-visible so BundledReferralTest reads the same preference store.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("investmint", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first TextView in layout order whose text contains the fragment, or null, so
     * assertNotNull checks that text is on screen.
     */
    private TextView shown(String part) {
        for (TextView view : Start.views(activity, TextView.class)) if (view.getText().toString().contains(part)) return view;
        return null;
    }

    /**
     * Only the URL and the main-frame flag vary, which is what the navigation and error handlers
     * distinguish between.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startLoadsTheAppUrlBehindASplashUntilThePageFinishes() {
        WebView web = launch(null);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertNotNull(Start.find(activity, ImageView.class));
        // The splash ImageView must stay until onPageFinished; with no pending code, no script is
        // evaluated afterwards.
        Start.pageFinished(web);
        assertNull(Start.find(activity, ImageView.class));
        assertNull(script(web));
    }

    @Test
    public void acceptedLinksStoreTheUppercasedCodeAndStartWithIt() {
        // Covers the custom scheme, a scheme and host in other letter cases, and the https
        // open.php link.
        String[] links = {"investmint://register?ref=abcd0001", "Melnonix://REGISTER?ref=abcd0002",
                "https://wallet-downloads.example/download/open.php?ref=abcd0003"};
        for (int i = 0; i < links.length; i++) {
            // Expected code for the iteration: i = 0 gives "ABCD0001", the uppercased form of
            // abcd0001.
            String code = "ABCD000" + (i + 1);
            assertEquals(APP + "?ref=" + code, shadowOf(launch(links[i])).getLastLoadedUrl());
            assertEquals(code, prefs().getString("pending_referral", ""));
        }
    }

    @Test
    public void otherLinksAreIgnored() {
        // Rejected in turn: a seven-character code, a host other than register, another path, and
        // http instead of https.
        for (String link : new String[] {"investmint://register?ref=abcd123", "investmint://login?ref=abcd1234",
                "https://wallet-downloads.example/download/other.php?ref=abcd1234",
                "http://wallet-downloads.example/download/open.php?ref=abcd1234"}) {
            assertEquals(link, APP, shadowOf(launch(link)).getLastLoadedUrl());
            assertFalse(link, prefs().contains("pending_referral"));
        }
    }

    @Test
    public void deliveryWaitsForThePageAndAnAppliedCodeIsCleared() {
        WebView web = launch(LINK);
        // Advancing the looper by two seconds still evaluates nothing, so delivery waits for the
        // page to finish, not for a timer.
        Start.idle();
        assertNull(script(web));
        Start.pageFinished(web);
        assertTrue(script(web).contains("window.InvestMintReceiveReferral(\"ABCD1234\")"));
        page(web).onReceiveValue("\"applied\"");
        assertFalse(prefs().contains("pending_referral"));
    }

    @Test
    public void notReadyIsRetriedEightTimesAndLoggedInNot() {
        WebView web = launch(LINK);
        Start.pageFinished(web);
        // Nine replies, i = 0 to 8: each of the first eight not-ready replies schedules a new
        // evaluation, giving a different callback; the ninth does not, so delivery stops after
        // eight retries.
        for (int i = 0; i <= 8; i++) {
            ValueCallback<String> asked = page(web);
            asked.onReceiveValue("\"not-ready\"");
            Start.idle();
            assertEquals("retry " + i, i < 8, page(web) != asked);
        }
        // A new page finish starts delivery again; a logged-in reply then leaves the callback
        // unchanged and keeps the code stored.
        Start.pageFinished(web);
        ValueCallback<String> asked = page(web);
        asked.onReceiveValue("\"logged-in\"");
        Start.idle();
        assertSame(asked, page(web));
        assertEquals("ABCD1234", prefs().getString("pending_referral", ""));
    }

    @Test
    public void linkWhileRunningDeliversAgainEvenAnAppliedCode() {
        WebView web = launch(LINK);
        Start.pageFinished(web);
        ValueCallback<String> applied = page(web);
        applied.onReceiveValue("\"applied\"");
        // Even after an applied reply cleared the stored code, a link arriving through newIntent
        // triggers a fresh evaluation with that code.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        Start.idle();
        assertNotSame(applied, page(web));
        assertTrue(script(web).contains("(\"ABCD1234\")"));
    }

    @Test
    public void clipboardCodeIsDeliveredOnlyInItsFormatAndWhenNothingIsPending() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // Text without the INVESTMINT_REF: prefix is ignored, so the finished page gets no script.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "clip1234"));
        WebView web = launch(null);
        Start.pageFinished(web);
        assertNull(script(web));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "INVESTMINT_REF:clip1234"));
        // Regaining window focus rereads the clipboard; the prefixed code is delivered uppercased.
        controller.windowFocusChanged(true);
        Start.idle();
        assertTrue(script(web).contains("(\"CLIP1234\")"));
        // The clipboard still holds a prefixed code, yet the relaunch from a link delivers the
        // link's code.
        web = launch(LINK);
        Start.pageFinished(web);
        assertTrue(script(web).contains("(\"ABCD1234\")"));
    }

    @Test
    public void receiptChooserHandsThePageThePickedImageOrNull() {
        WebView web = launch(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // The first request is left open; a second request answers it with null before returning
        // true.
        chrome.onShowFileChooser(web, answers::add, null);
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        assertNull(answers.get(0));
        // Skips the chooser started by the first request so the next one belongs to the second.
        shadowOf(activity).getNextStartedActivityForResult();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri receipt = Uri.parse("content://media/receipt.png");
        // An OK result with data reaches the page as a one-element array holding the picked Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(receipt));
        assertArrayEquals(new Uri[] {receipt}, answers.get(1));
        chrome.onShowFileChooser(web, answers::add, null);
        // A cancelled result answers the third request with null, giving exactly three answers.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void withoutAChooserAppThePageGetsNull() {
        WebView web = launch(null);
        // With activity checking on, starting an intent that nothing resolves fails, so the page
        // gets null at once and the handler returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void navigationKeepsTheApprovedHostAndOpensOtherLinksOutside() {
        WebView web = launch(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Host matching ignores letter case; a sub-frame on another host stays in the WebView,
        // while an intent: sub-frame and plain http on the approved host are blocked without
        // opening anything.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://WALLET.melnonix.test/app/pay", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://pay.test/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://pay", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://wallet.melnonix.test/app/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each main-frame URL outside the approved host, including tel: and mailto:, is handed out
        // as an ACTION_VIEW intent with the same data.
        for (String url : new String[] {"https://pay.test/checkout", "tel:+100200", "mailto:help@pay.test"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // Two pause and resume cycles must produce exactly one reload in total.
        controller.pause().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        controller.pause().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void certificateErrorCancelsAndNamesItsReason() {
        WebView web = launch(null);
        SslErrorHandler handler = new SslErrorHandler();
        // An expired certificate must cancel the handler, replace the WebView with the error
        // screen and destroy it.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, APP));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertNotNull(shown("Connection unavailable"));
        assertNotNull(shown("certificate has expired"));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void mainFrameFailuresShowTheErrorScreenWithRetryAndBrowser() {
        WebView web = launch(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // Failures of sub-resources such as an image or a script must leave the same WebView in
        // place.
        client.onReceivedError(web, request(APP + "logo.png", false), error);
        client.onReceivedHttpError(web, request(APP + "app.js", false), notFound);
        assertSame(web, web());
        client.onReceivedHttpError(web, request(APP, true), notFound);
        assertNotNull(shown("Website returned HTTP 404"));
        // Retry builds a new WebView that loads the app URL again.
        shown("Retry securely").performClick();
        WebView again = web();
        assertNotSame(web, again);
        assertEquals(APP, shadowOf(again).getLastLoadedUrl());
        shadowOf(again).getWebViewClient().onReceivedError(again, request(APP, true), error);
        assertNotNull(shown("Cannot reach the website"));
        // The browser button opens the app URL in an outside activity.
        shown("Check HTTPS in your browser").performClick();
        assertEquals(APP, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksThePageThenUsesHistoryThenFinishes() {
        WebView web = launch(null);
        // A back press first asks the page; a "handled" reply ends it there.
        activity.onBackPressed();
        assertTrue(script(web).contains("window.goBackFromAndroid()"));
        page(web).onReceiveValue("\"handled\"");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // A "missing" reply falls back to WebView history while there is some, and the activity
        // keeps running.
        page(web).onReceiveValue("\"missing\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // Without history, a "missing" reply finishes the activity.
        page(web).onReceiveValue("\"missing\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebViewAndDestroyAnswersAnOpenChooser() {
        WebView web = launch(null);
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // Destroying the activity must destroy the WebView and answer the still-open chooser once,
        // with null.
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
