/*
 * A principal that holds a user name, numeric uid and gid, and an optional domain. Equality and
 * hashing use only the bare name, while getName adds the domain prefix.
 */
package com.platform.LSF.security;

import java.security.Principal;

public class LSFUser implements Principal
{
    private String m_name = null;
    private int m_uid = 0;
    private int m_gid = 0;
    private String m_domain = null;
    
    public LSFUser(String name, int uid, int gid, String domain)
    {
        m_name = name;
        m_uid = uid;
        m_gid = gid;
        m_domain = domain;
    }
    
    /**
     * Users with the same name but a different domain or ids are equal, in line with hashCode.
     */
    public boolean equals(Object o) {
        if (o instanceof LSFUser) {
            return ((LSFUser) o).m_name.equals(m_name);
        }
        else {
            return false;
        }
    }

    public String getName()
    {
        if (m_domain != null && !m_domain.equals("")) {
            return (m_domain + "\\" + m_name);
        }
        else {
            return m_name;
        }
    }
    
    public String getUserName()
    {
        return m_name;
    }
    
    public int getUID()
    {
        return m_uid;
    }
    
    public int getGID()
    {
        return m_gid;
    }
    
    public String getDomain()
    {
        return m_domain;
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }
    
    public String toString()
    {
	return m_name;
    }
}
