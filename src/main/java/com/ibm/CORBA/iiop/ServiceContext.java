package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public abstract class ServiceContext
{
    /** Returns the context id. */
    public abstract int getId();

    /** Returns the context data. */
    public abstract byte[] getData();
}
