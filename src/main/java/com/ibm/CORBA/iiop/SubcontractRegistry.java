/*
 * Maps subcontract ids to server subcontracts in a Hashtable; subclasses fill it in
 * registerDefaultSubcontracts.
 */
package com.ibm.CORBA.iiop;

import java.util.Hashtable;

/** Server subcontracts by id: 0 connect, 1 register, 2 POA; foreign keys: -1 "INIT", -2 any other (INS). */
public abstract class SubcontractRegistry
{
    private final Hashtable servers = new Hashtable();

    public abstract void registerDefaultSubcontracts();

    /** Registers (replacing) and looks up the server subcontract of an id (null when none). */
    public void registerServerSubcontract(int id, ServerSubcontract s) { servers.put(id, s); }
    public ServerSubcontract getServerSubcontract(int id) { return (ServerSubcontract) servers.get(id); }

    /** The one owning the key, or null. */
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        int id = key.getSubcontractId();
        // Keys of this ORB use their own id; a foreign key goes to -1 when its bytes read INIT, so
        // key INIT maps to -1 and key NameService to -2.
        return getServerSubcontract(id >= 0 ? id : "INIT".equals(key.toString()) ? -1 : -2);
    }
}
