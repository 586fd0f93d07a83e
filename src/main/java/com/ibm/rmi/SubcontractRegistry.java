package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.RegisterDelegate;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.INSRegistry;

/**
 * The ORB's subcontract registry: 0 connect, 1 register; foreign keys go to the bootstrap
 * server ("INIT") or to the INS registry.
 */
public class SubcontractRegistry extends com.ibm.CORBA.iiop.SubcontractRegistry
{
    private final com.ibm.CORBA.iiop.ORB orb;
    private ServerSubcontract bootstrap;
    private ServerSubcontract ins;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void registerDefaultSubcontracts()
    {
        registerServerSubcontract(0, new ServerDelegate(orb));
        registerServerSubcontract(1, new RegisterDelegate(orb));
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        if (key.getSubcontractId() >= 0)
            return super.getServerSubcontract(key);
        return "INIT".equals(key.toString()) ? bootstrap : ins;
    }

    /** Sets the server that answers the "INIT" key. */
    public void setBootstrapServer(ServerSubcontract s)
    {
        bootstrap = s;
    }

    /** Sets the registry that answers other foreign keys. */
    public void setINSRegistry(INSRegistry r)
    {
        ins = r;
    }
}
