package com.ibm.CORBA.iiop;

/**
 * The servant handed to a collocated stub call.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    /** True when the servant is not of the type the stub expects. */
    public boolean typeMismatch = false;
}
