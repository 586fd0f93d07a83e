package com.ibm.CORBA.iiop;

/**
 * A plugin named by com.ibm.CORBA.ORBPluginClass.*, initialised by the ORB that loads it.
 */
public interface Plugin
{
    void init(ORB orb);
}
