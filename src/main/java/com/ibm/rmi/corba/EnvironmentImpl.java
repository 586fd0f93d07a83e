/*
 * Keeps a single exception: exception(Exception) sets it, clear resets it to null, and exception()
 * returns it.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/** Holds the exception a DII request ended with. */
public class EnvironmentImpl extends Environment
{
    private Exception exception;

    public Exception exception() { return exception; }
    public void exception(Exception e) { exception = e; }
    public void clear() { exception = null; }
}
