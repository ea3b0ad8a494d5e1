package com.platform.LSF.security;

/**
 * Public credential for an LSF user: the bytes that "eauth -c" printed at login.
 */
public class EauthCredentials
{
    private byte[] m_credentials = null;

    public EauthCredentials(byte[] credentials)
    {
        // Keeps the caller's array itself, so later changes to it show through the getter.
        m_credentials = credentials;
    }

    public byte[] getCredentials()
    {
        return m_credentials;
    }
}
