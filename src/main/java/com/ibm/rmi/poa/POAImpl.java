package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/** The POA (placeholder until section E lands). */
public class POAImpl extends LocalObject
{
    /** Creates the root POA of the ORB. */
    public static POAImpl createRootPOA( com.ibm.rmi.iiop.ORB orb )
    {
        return new POAImpl();
    }
}
