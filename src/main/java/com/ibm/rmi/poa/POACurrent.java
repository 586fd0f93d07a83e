package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/** PortableServer::Current (placeholder until section E lands). */
public class POACurrent extends LocalObject
{
}
