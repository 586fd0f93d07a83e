package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

/**
 * Base of the POA policies made by the create_*_policy factories: the policy type and the
 * int value of its enum.
 */
public abstract class PolicyImpl extends LocalObject implements Policy
{
    final int type, value;

    PolicyImpl(int type, int value)
    {
        this.type = type;
        this.value = value;
    }

    /** Returns the policy type id. */
    public int policy_type()
    {
        return type;
    }

    /** Returns this policy: policies are immutable. */
    public Policy copy()
    {
        return this;
    }

    /** Does nothing: nothing to release. */
    public void destroy()
    {
    }
}
