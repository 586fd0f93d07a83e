package com.ibm.CORBA.iiop;

/**
 * A stringified object reference form (IOR:, corbaloc:, corbaname:) that yields a reference.
 */
public interface ObjectURL
{
    /** Returns the object the URL names, or null for the null reference. */
    org.omg.CORBA.Object resolve(ORB orb);
}
