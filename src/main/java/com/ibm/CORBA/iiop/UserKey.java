package com.ibm.CORBA.iiop;

/** A user key that objects are registered under (ORB.register) and an ObjectResolver resolves. */
public interface UserKey
{
    /** The object id part of the object key. */
    byte[] getBytes();
}
