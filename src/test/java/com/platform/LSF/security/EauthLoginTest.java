/*
 * Runs the EauthLogin module through a LoginContext built on an in-memory Configuration, with
 * JS_ENVDIR and JS_SERVERDIR set as system properties for each case. The properties are
 * snapshotted before each test and restored after it, so cases can clear or change JS_* and
 * user.name without leaking into other tests. The cases cover demo mode through a js.conf file, a
 * real run of eauth from a "stubs" directory, and failures that must surface as
 * FailedLoginException with exact messages.
 */
package com.platform.LSF.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EauthLoginTest
{
    @Rule
    public TemporaryFolder m_envDir = new TemporaryFolder();
    private Properties m_savedProperties = null;

    /**
     * Answers only the first callback, casting it to TextInputCallback, so it assumes the module
     * asks one text question; "node7" is the host that the eauth test later expects to find in the
     * credential.
     */
    private static final CallbackHandler HOST_HANDLER =
        callbacks -> ((TextInputCallback) callbacks[0]).setText("node7");

    @Before
    public void saveProperties()
    {
        // The clone is a separate snapshot, and restoreProperties installs it wholesale, which
        // undoes every property set or cleared during the test.
        m_savedProperties = (Properties) System.getProperties().clone();
        // Both are cleared so each test starts with neither set; the first assertion in
        // failuresAreFailedLogins depends on this.
        System.clearProperty("JS_ENVDIR");
        System.clearProperty("JS_SERVERDIR");
    }

    @After
    public void restoreProperties()
    {
        System.setProperties(m_savedProperties);
    }

    /** Logs in as a host does: a LoginContext whose configuration names EauthLogin. */
    private static Subject login(CallbackHandler handler) throws LoginException
    {
        // Returns the same single REQUIRED entry with no options for any name asked, so the login
        // does not depend on a JAAS config file.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(EauthLogin.class.getName(),
                        LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
            }
        };
        LoginContext context = new LoginContext("EauthLogin", new Subject(), handler, config);
        context.login();
        return context.getSubject();
    }

    private static String credential(Subject subject)
    {
        // Takes only the first EauthCredentials; if login added none, next() throws
        // NoSuchElementException instead of failing an assertion.
        return new String(subject.getPublicCredentials(EauthCredentials.class).iterator().next().getCredentials());
    }

    private static void assertLoginFails(String message, CallbackHandler handler)
    {
        try {
            login(handler);
            fail("login passed; expected " + message);
        }
        catch (LoginException e) {
            // Checks the subtype so a plain LoginException with the right message does not pass.
            assertTrue(e instanceof FailedLoginException);
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void demoModeSkipsEauth() throws Exception
    {
        try (Writer conf = new FileWriter(m_envDir.newFile("js.conf"))) {
            conf.write("JS_DEMO=true\n");
        }
        // JS_SERVERDIR stays cleared, so this test also expects demo mode to succeed without a
        // server directory.
        System.setProperty("JS_ENVDIR", m_envDir.getRoot().getPath());

        Subject subject = login(HOST_HANDLER);

        LSFUser user = subject.getPrincipals(LSFUser.class).iterator().next();
        assertEquals(System.getProperty("user.name"), user.getName());
        assertEquals("dummy", credential(subject));
    }

    @Test
    public void eauthLoginTakesWhatEauthPrints() throws Exception
    {
        System.setProperty("JS_ENVDIR", m_envDir.getRoot().getPath());
        // "stubs" is resolved against the working directory; the test expects an eauth there that
        // prints host= and user= fields.
        System.setProperty("JS_SERVERDIR", new File("stubs").getAbsolutePath());

        String credential = credential(login(HOST_HANDLER));

        assertTrue(credential, credential.contains("host=node7"));
        assertTrue(credential, credential.contains("user=" + System.getProperty("user.name")));
        assertTrue(new File(m_envDir.getRoot(), "lsf.conf").exists());
    }

    @Test
    public void failuresAreFailedLogins()
    {
        assertLoginFails("JS_ENVDIR not set", HOST_HANDLER);
        // An empty value must be reported the same way as an unset one.
        System.setProperty("JS_ENVDIR", "");
        assertLoginFails("JS_ENVDIR not set", HOST_HANDLER);

        System.setProperty("JS_ENVDIR", m_envDir.getRoot().getPath());
        assertLoginFails("JS_SERVERDIR not set", HOST_HANDLER);

        // a server directory without eauth in it
        System.setProperty("JS_SERVERDIR", m_envDir.getRoot().getPath());
        assertLoginFails("Error invoking eauth", HOST_HANDLER);

        // The eauth-less server directory is still set, so expecting the callback message here
        // means the callback is handled before eauth is invoked.
        assertLoginFails("UnsupportedCallbackException encountered.", callbacks -> {
            throw new UnsupportedCallbackException(callbacks[0]);
        });

        // A space and a backslash must both be rejected; with the eauth-less directory still set,
        // the name check has to come before eauth runs.
        System.setProperty("user.name", "first last");
        assertLoginFails("User name contains invalid character", HOST_HANDLER);
        System.setProperty("user.name", "domain\\user");
        assertLoginFails("User name contains invalid character", HOST_HANDLER);
    }
}
