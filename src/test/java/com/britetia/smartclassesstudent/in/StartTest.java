/*
 * Checks where the splash screen leads and when it does so. Robolectric builds SplashActivity, the
 * main looper is advanced by hand, and the intent the splash started is read back. A login
 * response saved through SharedPreferenceManager, followed by a fresh run of the application's
 * onCreate, decides whether that intent names LoginActivity or WebsiteActivity.
 */
package com.britetia.smartclassesstudent.in;

import android.app.Activity;
import android.content.Intent;

import com.britetia.smartclassesstudent.in.manager.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before each test, so every case starts from the state Host.newProcess sets up.
        Host.newProcess();
    }

    /**
     * Advances the main looper 1400 ms and finds nothing started, then 100 ms more and finds the
     * splash finishing with its next intent. So the hand-off happens after 1.4 s and by 1.5 s.
     */
    private static Intent afterSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newInstallGoesToLoginAndSavedSessionToPortal() {
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());

        // Saving alone is not enough. The application's onCreate runs again so that the saved
        // session is read as it would be at a real start.
        new SharedPreferenceManager(RuntimeEnvironment.getApplication()).saveLoginResponse(
                "{\"IsSuccess\":true,\"EntityId\":1001,\"AuthenticationToken\":\"t0k\",\"Message\":\"\"}");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(WebsiteActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void rejectedOrTokenlessSessionGoesToLogin() {
        // A refused sign-in, an empty token and text that is not JSON each lead to LoginActivity.
        // The saved string serves as the assertion message, so a failure names the case.
        for (String saved : new String[]{"{\"IsSuccess\":false,\"AuthenticationToken\":\"t0k\"}",
                "{\"IsSuccess\":true,\"AuthenticationToken\":\"\"}", "not json"}) {
            new SharedPreferenceManager(RuntimeEnvironment.getApplication()).saveLoginResponse(saved);
            RuntimeEnvironment.getApplication().onCreate();
            assertEquals(saved, LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
        }
    }

    @Test
    public void backOnSplashCancelsTheNextScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back pressed before the delay ends means nothing is started, even after 2 s have passed.
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
