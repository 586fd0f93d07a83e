package com.ibm.CORBA.iiop;

/**
 * Marks the WLM plugin, found through the ORB's get method for it.
 */
public interface WLMPlugin extends Plugin
{
}
