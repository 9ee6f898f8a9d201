/*
 * Checks that a referral code packaged inside the app reaches the first launch's URL and the
 * pending_referral preference, and that it is not applied again later. The custom runner only
 * changes which resource APK Robolectric loads. launchedUrl starts a fresh activity on each call,
 * so the second launch shows whether the bundled code is read a second time.
 */
package com.melnonix.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

@RunWith(BundledReferralTest.Runner.class)
public class BundledReferralTest {
    /** Runs on target/bundled.apk, whose install_referral.txt (src/test/assets) holds a code. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // Passing the base properties to the constructor keeps them as defaults, so only
            // android_resource_apk is overridden and every other build setting still resolves.
            Properties properties = new Properties(super.getBuildSystemApiProperties());
            properties.setProperty("android_resource_apk", "target/bundled.apk");
            return properties;
        }
    }

    private static String launchedUrl() {
        MainActivity activity = Start.launch(null).get();
        return shadowOf(Start.find(activity, WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void bundledReferralIsReadOncePerInstall() {
        assertEquals("https://wallet.melnonix.test/app/?ref=BUNDLE12", launchedUrl());
        SharedPreferences prefs = MainActivityTest.prefs();
        assertEquals("BUNDLE12", prefs.getString("pending_referral", ""));
        // commit writes synchronously before the relaunch; the plain app URL expected next shows
        // that the bundled file is not consulted again once its code has been consumed.
        prefs.edit().remove("pending_referral").commit();
        assertEquals("https://wallet.melnonix.test/app/", launchedUrl());
    }
}
