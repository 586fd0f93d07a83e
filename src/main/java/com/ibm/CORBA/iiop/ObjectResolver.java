package com.ibm.CORBA.iiop;

/**
 * Given to the ORB as com.ibm.CORBA.ObjectResolver in the init Properties: finds the object for
 * a user key that the ORB does not hold.
 */
public interface ObjectResolver
{
    /** Returns the object for the key, or null when there is none. */
    org.omg.CORBA.Object resolve(UserKey key);
}
