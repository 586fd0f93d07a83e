/*
 * Holds a DII argument's name, value Any and direction flags without changing them; the Any is
 * kept by reference, so writes through value() reach whoever else holds it.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.*;

/** A name, a value and the ARG_IN/ARG_OUT/ARG_INOUT flags. */
public class NamedValueImpl extends NamedValue
{
    private String name;
    private Any value;
    private int flags;

    public NamedValueImpl(ORB orb, String name, Any value, int flags)
    {
        this.name = name;
        this.value = value;
        this.flags = flags;
    }

    public String name() { return name; }
    public Any value() { return value; }
    public int flags() { return flags; }
}
