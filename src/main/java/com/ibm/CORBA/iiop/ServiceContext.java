/*
 * Exposes a GIOP service context's id and encapsulated data bytes.
 */
package com.ibm.CORBA.iiop;

/** A GIOP service context: an id and its encapsulated data. */
public interface ServiceContext
{
    int getId();
    byte[] getData();
}
