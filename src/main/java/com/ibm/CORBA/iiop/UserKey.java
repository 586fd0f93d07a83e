package com.ibm.CORBA.iiop;

/**
 * A user supplied key that objects are registered under (ORB.register) and that an
 * ObjectResolver is asked to resolve.
 */
public interface UserKey
{
    /** Returns the key's bytes, the object id part of the object key. */
    byte[] getBytes();
}
