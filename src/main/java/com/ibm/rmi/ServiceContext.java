/*
 * Keeps a service context's id and raw bytes exactly as given.
 */
package com.ibm.rmi;

/** A service context held as its id and data bytes. */
public record ServiceContext(int id, byte[] data) implements com.ibm.CORBA.iiop.ServiceContext
{
    public int getId() { return id; }
    public byte[] getData() { return data; }
}
