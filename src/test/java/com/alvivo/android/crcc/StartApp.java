package com.alvivo.android.crcc;

import static com.alvivo.android.crcc.AppTestSupport.idleFor;
import static com.alvivo.android.crcc.AppTestSupport.startApp;
import static com.alvivo.android.crcc.AppTestSupport.waitForStarted;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in backend, then the app from its launcher
 * (SplashActivity) under Robolectric, and prints which screen the app shows next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        startApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1500);
        System.out.println("The app shows: " + waitForStarted(splash));
    }
}
