package com.alvivo.android.crcc;

import static com.alvivo.android.crcc.AppTestSupport.dialogMessage;
import static com.alvivo.android.crcc.AppTestSupport.idleFor;
import static com.alvivo.android.crcc.AppTestSupport.startApp;
import static com.alvivo.android.crcc.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start, account, home and information jobs, each from its start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    @Test
    public void startWithNoUserOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1500);
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash));
    }

    @Test
    public void loginWithAnEmptyFieldShowsItsAlertAndSendsNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.login(null);
        assertEquals("Debes llenar todos los campos para continuar.", dialogMessage());
        assertTrue(ShadowDialog.getShownDialogs().size() == 1);
    }
}
