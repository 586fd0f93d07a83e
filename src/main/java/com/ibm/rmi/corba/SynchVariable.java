/*
 * A boolean flag with no locking of its own; callers hold its monitor around set, reset and value.
 */
package com.ibm.rmi.corba;

/**
 * A flag that threads set, reset and test while synchronized on it.
 */
public class SynchVariable
{
    private boolean value = false;

    public void set()
    {
        value = true;
    }

    public void reset()
    {
        value = false;
    }

    public boolean value()
    {
        return value;
    }
}
