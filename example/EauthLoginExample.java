import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;

import com.platform.LSF.security.EauthCredentials;

/**
 * The host's part: logs in through the "EauthLogin" entry of the JAAS config, answering the
 * JS_HOST callback with the first argument, prints the principals and credentials, and logs out.
 */
public class EauthLoginExample
{
    /**
     * Needs a host name as args[0]; every callback is answered with it, and any callback other
     * than a text input is refused.
     */
    public static void main(String[] args) throws Exception
    {
        LoginContext context = new LoginContext("EauthLogin", callbacks -> {
            for (Callback callback : callbacks) {
                if (!(callback instanceof TextInputCallback)) {
                    throw new UnsupportedCallbackException(callback);
                }
                ((TextInputCallback) callback).setText(args[0]);
            }
        });
        context.login();
        for (Principal principal : context.getSubject().getPrincipals()) {
            System.out.println("Principal: " + principal.getName());
        }
        for (EauthCredentials credentials : context.getSubject().getPublicCredentials(EauthCredentials.class)) {
            // The bytes are decoded with the platform charset, and trim drops the whitespace
            // around what eauth printed.
            System.out.println("Credential: " + new String(credentials.getCredentials()).trim());
        }
        context.logout();
    }
}
