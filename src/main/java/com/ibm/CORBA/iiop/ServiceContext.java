package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public abstract class ServiceContext
{
    public abstract int getId();
    public abstract byte[] getData();
}
