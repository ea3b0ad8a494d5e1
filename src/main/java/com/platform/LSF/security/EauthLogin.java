/*
 * A JAAS login module that asks the callback handler for a host value during login. It then adds a
 * principal for the current OS user to the subject, with a Windows domain prefix when one can be
 * found, and adds a credential to the subject's public credentials. The credential is either a
 * fixed demo value, when js.conf sets JS_DEMO to true, or the stdout bytes of an eauth binary
 * found in JS_SERVERDIR. login relies on the subject and handler stored by initialize. The latest
 * credential is also kept in a static field shared by every instance.
 */
package com.platform.LSF.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class EauthLogin implements LoginModule 
{
    private boolean m_debug = false;
    private Subject m_subject = null;

    private CallbackHandler m_callbackHandler = null;
    private String m_jsHost = null;
    /**
     * Static, so the most recent login on any instance replaces the value for all of them.
     */
    private static EauthCredentials s_credentials = null;
    /**
     * Computed once at class load; when it is null, getPrincipal never replaces the domain with
     * ".".
     */
    private static String m_sLocalHostName = getLocalHostName();

    /**
     * eAuth binary name
     */
    private String getEauthBinaryName() 
    {
	return "eauth";
    }
	 
	 /**
	  * Consumes tokens until a word token equal to strID appears, then requires '=' followed by a
	  * word token, which it parses as an int. Returns -1 at end of stream or when either following
	  * token has another type; a word that is not a number makes parseInt throw
	  * NumberFormatException.
	  */
	 private int extractID(StreamTokenizer st, String strID) throws IOException {
			while (true) {
				int nextToken = st.nextToken();
				if (nextToken == StreamTokenizer.TT_EOF) {
					return -1;
				}
				if (nextToken == StreamTokenizer.TT_WORD) {
					if (st.sval.equals(strID)) {
					 // next should be "="
					 if (st.nextToken() != '=') return -1;
					 if (st.nextToken() != StreamTokenizer.TT_WORD) return -1;
					 return  Integer.parseInt(st.sval);
					}
				}
			}
	 }
	 
	 
	 private int extractUID(StreamTokenizer st) throws IOException {
		 return extractID(st, "uid");
	 }
	 
	 private int extractGID(StreamTokenizer st) throws IOException {
		 return extractID(st, "gid");
	 }

	private Principal getPrincipal() throws FailedLoginException 
	{
		String login = System.getProperty("user.name");

		if (login == null) 
		{
			throw new FailedLoginException("Cannot detect current user name");
		}
		if (login.indexOf('\\') >= 0 || login.indexOf(' ') >= 0 || login.indexOf('\t') >= 0) {
			throw new FailedLoginException("User name contains invalid character");
		}
		String domainName = getDomainName();
		if ((domainName != null) && (domainName.equalsIgnoreCase(m_sLocalHostName))) {
		  domainName = ".";
		}
		return new LSFUser(login, 12345, 12346, domainName);
	}

	/**
	 * Reflection lets the module load and run when neither NTSystem class is on the classpath.
	 */
	private String getDomainName()
	{
		Class cls;

		try {
			// The IBM class is tried before the Sun one. Off Windows, NTSystem may load but its
			// native code is missing. If neither loads, or it fails, the domain is null and the name
			// carries no prefix.
			cls = Class.forName("com.ibm.security.auth.module.NTSystem");
		}
		catch (Exception ee) {
			try {
				cls = Class.forName("com.sun.security.auth.module.NTSystem");
			}
			catch (Exception e) {
				return null;
			}
		}

		// LinkageError is caught as well as Exception, because a missing native library surfaces
		// as an error rather than an exception.
		try {
			Object obj = cls.newInstance();

			Method m = cls.getMethod("getDomain");
			return (String) m.invoke(obj);
		}
		catch (Exception | LinkageError e) {
			return null;
		}
	}
	
	/**
	 * Keeps the first dot-separated label of the canonical name, so "node1.example.com" gives
	 * "node1". Returns null only when the local host cannot be resolved.
	 */
	private static String getLocalHostName()
    	{
		InetAddress addr = null;
        	String hostFullName = null;
        	String hostName = null;
        
		try {
			addr = InetAddress.getLocalHost();
		}
		catch(UnknownHostException e) {
			return null;
		}
 
		if (addr == null) {
			return null;
		}
 
		hostFullName = addr.getCanonicalHostName();
 
		StringTokenizer strToken = new StringTokenizer(hostFullName, ".");
 
		if (strToken.hasMoreTokens()) {
			hostName = strToken.nextToken();
		}
 
		return hostName;
    	}


	/**
	 * JS_ENVDIR must be non-empty, but an empty JS_SERVERDIR passes the check, giving a path that
	 * starts with the separator. Synchronized so that concurrent calls on one instance do not
	 * interleave their writes to the static credential.
	 */
	private synchronized Object getCredentials() throws FailedLoginException
	{
		String envDir = System.getProperty("JS_ENVDIR");
		if (envDir == null || envDir.equals("")) 
                {
			throw new FailedLoginException("JS_ENVDIR not set");
		}
		String serverDir = System.getProperty("JS_SERVERDIR");
		if (serverDir == null) 
                {
			if (m_debug) 
                        {
				System.out.println("Failed to get JS_SERVERDIR");
			}
			throw new FailedLoginException("JS_SERVERDIR not set");
		}

		String eauthPath = serverDir + File.separator + getEauthBinaryName();

		String[] eauthCmd = new String[2];
		eauthCmd[0] = eauthPath;
		eauthCmd[1] = "-c";

		// The child gets only these seven variables, not the parent's environment. JS_HOST is
		// taken from login, so it reads "null" if login has not set it.
		String[] eauthEnv = new String[7];
		eauthEnv[0] = "LSF_ENVDIR=" + envDir;
		eauthEnv[1] = "LSF_EAUTH_CLIENT=user";
        eauthEnv[2] = "LSF_EAUTH_SERVER=jfd";
		eauthEnv[3] = "LSF_SERVERDIR=" + serverDir;
		eauthEnv[4] = "LSF_CONFDIR=dummy";
		eauthEnv[5] = "EGO_CONFDIR=" + envDir;
		eauthEnv[6] = "JS_HOST=" + m_jsHost;

		// create lsf.conf if it does not exist yet; it is removed on exit
		String path = envDir + System.getProperty("file.separator") + "lsf.conf";
        if (m_debug) 
        {
                System.out.println("getCredentials: " + path);
        }

		try 
                {
			File file = new File(path);
			if (!file.exists()) 
                        {
				if (file.createNewFile()) 
                                {
					file.deleteOnExit();
				}
			}
		}
		catch (Exception e) 
                {
			if (m_debug) {
				e.printStackTrace();
			}
			throw new FailedLoginException("Error with file " + path);
		}
		if (m_debug) {
			System.out.println("eauth path: " + eauthPath);
		}
        
		try 
                {

			Process p = Runtime.getRuntime().exec(eauthCmd, eauthEnv);
			// stderr is drained and dropped on its own thread, so a child that writes much there
			// never blocks.
			InputStream err = p.getErrorStream();
			new Thread(() -> {
				try { while (err.read() != -1) { } } catch (IOException e) { }
			}).start();

			byte[] buf = new byte[1024];

			InputStream in = p.getInputStream();

			int count = 0;
			int ch;
			// Output is drained to end of stream before waitFor, so the child never blocks on a
			// full pipe. A nonzero exit code fails the login.
			while ((ch = in.read()) != -1) 
                        {
				buf[count] = (byte) ch;
				count++;
			}
			p.waitFor();
			in.close();
			err.close();
			p.getOutputStream().close();

			byte[] ibuf = new byte[count];
			for (int i = 0; i < count; i++) 
                        {
				ibuf[i] = buf[i];

			}
			if (m_debug) 
                        {
				System.out.println("Read " + count + " bytes from eauth ");
				System.out.println("Exit code from eauth: " + p.exitValue());
			}
			// exitValue is called only after waitFor, so the process has already ended and cannot
			// throw IllegalThreadStateException.
			if (p.exitValue() != 0) {
				throw new FailedLoginException("eauth exited with " + p.exitValue());
			}
			EauthCredentials credentials = new EauthCredentials(ibuf);
			s_credentials = credentials;

            		return credentials;
		}
		catch (Exception e) 
                {
			// Any failure in the try, including the nonzero-exit exception just above, ends up as
			// this single generic message.
			throw new FailedLoginException("Error invoking eauth");
		}      
	}

	/**
	 * The "debug" option must be a String; any value other than "true", ignoring case, leaves
	 * debugging off. options must be non-null.
	 */
	@Override
	public void initialize(Subject subject, 
                               CallbackHandler callbackHandler,
                               @SuppressWarnings("rawtypes") Map sharedState, 
                               @SuppressWarnings("rawtypes") Map options) 
        {
		if (options.containsKey("debug")) 
                {
			m_debug = Boolean.parseBoolean((String) options.get("debug"));
		}
		if (m_debug) 
                {
			System.out.println("initialize invoked");
		}

		m_subject = subject;
		m_callbackHandler = callbackHandler;

		if (m_debug) 
                {
			Set<Principal> set = subject.getPrincipals();
			for (Principal p : set) 
                        {
				System.out.println("Name: " + p.getName());
			}
		}
	}

	@Override
	public synchronized boolean login() throws LoginException 
	{
		if (m_debug) 
                {
			System.out.println("login invoked");
		}

		// The handler must support TextInputCallback, or the login fails. If the handler leaves
		// the text unset, the host is null.
		Callback callbacks[] = new Callback[1];
		callbacks[0] = new TextInputCallback("JS_HOST");

		try 
                {
			m_callbackHandler.handle(callbacks);
			m_jsHost = ((TextInputCallback) callbacks[0]).getText();
			if (m_debug) 
                        {
				System.out.println("Get JS_HOST from login Callback is: " + m_jsHost);
			}
		}
		catch (IOException ioe) 
                {
			throw new FailedLoginException("IOException occured.");
		}
		catch (UnsupportedCallbackException uce) 
                {
			throw new FailedLoginException("UnsupportedCallbackException encountered.");
		}
		
		// The principal and credential are added here rather than in commit, and abort and logout
		// do not remove them.
		Set<Principal> set = m_subject.getPrincipals();
		set.add(getPrincipal());

		Set publicCredSet = m_subject.getPublicCredentials();
		// In demo mode eauth is never run, and the credential holds the bytes of "dummy".
		if (isDemoMode()) {
			EauthCredentials credentials = new EauthCredentials("dummy".getBytes());
			s_credentials = credentials;
			publicCredSet.add(credentials);
		}
		else {
			publicCredSet.add(getCredentials());
		}

		if (m_debug) {
			for (Principal p : set) {
				System.out.println("Name: " + p.getName());
			}
		}

		return true;
	}
	
	/**
	 * Falls back to "/etc" when JS_ENVDIR is unset. A missing or unreadable file, or any
	 * exception, counts as false.
	 */
	private boolean isDemoMode() {
          String etcPath = System.getProperty("JS_ENVDIR");
          if (etcPath == null) {
                etcPath = System.getProperty("file.separator") + "etc";
          }
          String confFile = etcPath + System.getProperty("file.separator") + "js.conf";
          try (FileInputStream fis = new FileInputStream(confFile)) {
             Properties props = new Properties();
             props.load(fis);
             String prop = props.getProperty("JS_DEMO", "false");
		return Boolean.parseBoolean(prop);
	  } catch (Exception e) {

	  }
	  return false;
        }

	@Override
	public boolean commit() throws LoginException 
	{
		if (m_debug) 
                {
			System.out.println("commit invoked");
		}

		return true;
	}

	@Override
	public boolean abort() throws LoginException 
	{
		if (m_debug) 
                {
			System.out.println("abort invoked");
		}

		return true;
	}

	@Override
	public boolean logout() throws LoginException 
	{
		if (m_debug) 
                {
			System.out.println("logout invoked");
		}

		return true;
	}
}
