package com.ibm.CORBA.iiop;

/**
 * Marks the LSD plugin, found through the ORB's get method for it.
 */
public interface LSDPlugin extends Plugin
{
}
