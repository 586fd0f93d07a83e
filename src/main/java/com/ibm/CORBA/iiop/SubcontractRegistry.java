package com.ibm.CORBA.iiop;

import java.util.Hashtable;

/**
 * Maps subcontract ids to the server subcontracts that own object keys.
 * Ids: 0 connect (ServerDelegate), 1 register, 2 POA.
 */
public abstract class SubcontractRegistry
{
    protected Hashtable servers = new Hashtable();

    /** Registers the subcontracts every ORB has. */
    public abstract void registerDefaultSubcontracts();

    /** Returns the server subcontract of the id, or null. */
    public ServerSubcontract getServerSubcontract(int id)
    {
        return (ServerSubcontract) servers.get(Integer.valueOf(id));
    }

    /** Returns the server subcontract that owns the key, or null. */
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        return key.getSubcontractId() < 0 ? null : getServerSubcontract(key.getSubcontractId());
    }

    /** Registers (or replaces) the server subcontract of an id. */
    public void registerServerSubcontract(int id, ServerSubcontract s)
    {
        servers.put(Integer.valueOf(id), s);
    }
}
