package com.ibm.CORBA.iiop;

/**
 * Marks the PMI plugin, found through the ORB's get method for it.
 */
public interface PMIPlugin extends Plugin
{
}
