package com.ibm.CORBA.iiop;

/**
 * A user key that objects are registered under (ORB.register) and an ObjectResolver resolves.
 */
public interface UserKey
{
    /** Returns the key's bytes, the object id part of the object key. */
    byte[] getBytes();
}
