/*
 * Registers this ORB's server subcontracts under fixed ids.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;

/** The ORB's subcontract registry: 0 connect, 1 register, and the servers of foreign keys. */
public class SubcontractRegistry extends com.ibm.CORBA.iiop.SubcontractRegistry
{
    private final com.ibm.CORBA.iiop.ORB orb;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) { this.orb = orb; }

    public void registerDefaultSubcontracts()
    {
        registerServerSubcontract(0, new ServerDelegate(orb, 0));
        registerServerSubcontract(1, new ServerDelegate(orb, 1));
    }

    /** Sets the server of the "INIT" key; the INS registry answers the other foreign keys. */
    public void setBootstrapServer(ServerSubcontract s) { registerServerSubcontract(-1, s); }
    /**
     * Ids -1 and -2 hold the bootstrap server and the INS registry, kept apart from the defaults 0
     * and 1, which are registered with the ORB and their own id.
     */
    public void setINSRegistry(com.ibm.rmi.corba.INSRegistry r) { registerServerSubcontract(-2, r); }
}
