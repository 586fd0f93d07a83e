/*
 * Holds a policy's type code, its int value and the matching enum object, all fixed at
 * construction, with subclasses supplying the three.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

/** Base of the immutable POA policies: type, enum value() and its int value. */
public abstract class PolicyImpl<V> extends LocalObject implements Policy
{
    final int type, value;
    private final V v;

    PolicyImpl(int type, int value, V v)
    {
        this.type = type;
        this.value = value;
        this.v = v;
    }

    public V value() { return v; }

    public int policy_type() { return type; }

    /**
     * Returning this is enough because every field is final and nothing changes after
     * construction.
     */
    public Policy copy() { return this; }

    public void destroy() { }
}
