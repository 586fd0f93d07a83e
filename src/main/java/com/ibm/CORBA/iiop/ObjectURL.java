package com.ibm.CORBA.iiop;

/** A stringified object reference form: IOR:, corbaloc:, corbaname:. */
public interface ObjectURL
{
    /** The object named, or null for the null reference. */
    org.omg.CORBA.Object resolve(ORB orb);
}
