package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORBInitInfo handed to the ORB initializers.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final InterceptorManager manager;
    final List initializers;

    ORBInitInfoImpl(com.ibm.rmi.iiop.ORB orb, InterceptorManager manager, List initializers)
    {
        this.orb = orb;
        this.manager = manager;
        this.initializers = initializers;
    }

    public String[] arguments()
    {
        String[] args = orb.getArguments();
        return args == null ? new String[0] : args;
    }

    public String orb_id()
    {
        return "";
    }

    public CodecFactory codec_factory()
    {
        try {
            return (CodecFactory) orb.resolve_initial_references("CodecFactory");
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            throw new org.omg.CORBA.INTERNAL("no CodecFactory", 1229125016, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName
    {
        manager.add(manager.getClientInterceptors(), interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName
    {
        manager.add(manager.getServerInterceptors(), interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName
    {
        manager.add(manager.getIORInterceptors(), interceptor);
    }

    public int allocate_slot_id()
    {
        return manager.allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory factory)
    {
        orb.register_policy_factory(type, factory);
    }
}
