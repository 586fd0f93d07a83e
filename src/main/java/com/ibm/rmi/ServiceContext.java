package com.ibm.rmi;

/**
 * A service context held as its id and data bytes.
 */
public class ServiceContext extends com.ibm.CORBA.iiop.ServiceContext
{
    private int id;
    private byte[] data;

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    public int getId() { return id; }
    public byte[] getData() { return data; }
}
