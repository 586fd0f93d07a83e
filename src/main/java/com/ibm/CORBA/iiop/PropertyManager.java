/*
 * Gives get and set access to ORB properties; setProperty reports acceptance.
 */
package com.ibm.CORBA.iiop;

/**
 * Manages a set of ORB properties registered through readProperties.
 */
public interface PropertyManager
{
    String getProperty(String name);

    /** Sets the property; returns true when it was taken. */
    boolean setProperty(String name, String value);
}
