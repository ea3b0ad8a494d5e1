/*
 * Checks LSFUser naming and equality: getName puts the domain and a backslash in front of the user
 * only for a non-null, non-empty domain, and users compare equal by name, ignoring both numbers
 * and the domain.
 */
package com.platform.LSF.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LSFUserTest
{
    @Test
    public void nameCarriesTheDomainOnlyWhenThereIsOne()
    {
        assertEquals("CORP\\alice", new LSFUser("alice", 1, 2, "CORP").getName());
        assertEquals("alice", new LSFUser("alice", 1, 2, null).getName());
        assertEquals("alice", new LSFUser("alice", 1, 2, "").getName());
    }

    @Test
    public void usersAreEqualByNameAlone()
    {
        assertEquals(new LSFUser("alice", 1, 2, "CORP"), new LSFUser("alice", 3, 4, "."));
        assertNotEquals(new LSFUser("alice", 1, 2, null), new LSFUser("bob", 1, 2, null));
    }
}
