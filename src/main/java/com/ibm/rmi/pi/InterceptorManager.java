/*
 * Collects interceptors and PICurrent slot ids while the ORB initializers run, then drives the
 * interceptors. IOR interceptors run when a profile is made, client interceptors run through a
 * RequestInfoImpl for each outgoing call, and server interceptors run before a request reaches its
 * subcontract. Initialization goes runPreInit, runPostInit, then initComplete, which fixes the
 * slot count and supplies the CurrentImpl that later calls take slots from. During
 * establishComponents the manager itself is the IORInfo, with the profile and policies held in
 * fields for the length of that call.
 */
package com.ibm.rmi.pi;

import static com.ibm.rmi.pi.RequestInfoImpl.notKept;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.GIOPMessage;

import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.*;

/** ORBInitInfo for the ORB initializers and IORInfo for this ORB's profiles; runs the interceptors. */
public class InterceptorManager extends LocalObject implements ORBInitInfo, IORInfo
{
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Interceptors run in the order they were added, and RequestInfoImpl runs their ending points
     * in reverse.
     */
    private final List clientInterceptors = new ArrayList(), serverInterceptors = new ArrayList(), iorInterceptors = new ArrayList();
    private int slotCount;
    private CurrentImpl current;
    private Profile profile;
    private Policy[] policies;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    /** Makes the named ORBInitializers (skipping failures) and calls pre_init; returns them. */
    public List runPreInit(List names)
    {
        List initializers = new ArrayList();
        // An initializer that cannot be loaded or made is logged and left out; one whose pre_init
        // throws is already in the list, so it still gets post_init.
        for (var name : names) {
            try {
                ORBInitializer init = (ORBInitializer) Class.forName((String) name, true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                initializers.add(init);
                init.pre_init(this);
            } catch (Exception | LinkageError ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit", ex);
            }
        }
        return initializers;
    }

    public void runPostInit(List initializers)
    {
        for (var init : initializers) {
            try {
                ((ORBInitializer) init).post_init(this);
            } catch (RuntimeException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit", ex);
            }
        }
    }

    /** Fixes the PICurrent slot count after the initializers ran. */
    public void initComplete(CurrentImpl current)
    {
        // Slots allocated after this point are counted by the manager but do not reach PICurrent.
        current.slotCount = slotCount;
        this.current = current;
    }

    public String[] arguments()
    {
        String[] args = orb.getArguments();
        // With no ORB arguments the result is an empty array, not null.
        return args == null ? new String[0] : args;
    }

    public String orb_id() { return ""; }
    public CodecFactory codec_factory() { return new CodecFactoryImpl(orb); }
    /**
     * Slot ids are 0, 1, 2 and so on in allocation order; only those allocated before initComplete
     * are usable.
     */
    public int allocate_slot_id() { return slotCount++; }
    public void register_policy_factory(int type, PolicyFactory factory) { orb.register_policy_factory(type, factory); }
    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName { add(clientInterceptors, i); }
    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName { add(serverInterceptors, i); }
    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName { add(iorInterceptors, i); }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
            // The ORB's InvalidName is rethrown as the ORBInitInfo exception that this interface
            // declares.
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

    /** Adds an interceptor; DuplicateName for a second one of the same non-empty name. */
    private void add(List list, Interceptor interceptor) throws DuplicateName
    {
        String name = interceptor.name();
        for (var o : list)
            if (name.length() > 0 && name.equals(((Interceptor) o).name()))
                throw new DuplicateName(name);
        list.add(interceptor);
    }

    /** True when collocated calls go remote, through the request interceptors. */
    public boolean interceptsLocal()
    {
        // Interceptors on either side are enough to send collocated calls the remote way, unless
        // the ORB is set to skip them.
        return !orb.noLocalInterceptors() && clientInterceptors.size() + serverInterceptors.size() > 0;
    }

    /** Lets the IOR interceptors add components to a profile this ORB makes. */
    public synchronized void establishComponents(Profile p, Policy[] policies)
    {
        // Synchronized because get_effective_policy and the add_ior_component calls read the
        // profile and policies fields while each interceptor runs, so a second profile must wait
        // until the first one is done.
        profile = p;
        this.policies = policies;
        for (var i : iorInterceptors) {
            try {
                ((IORInterceptor) i).establish_components(this);
            } catch (RuntimeException ex) {
                // A failing IOR interceptor is logged and stops neither the other interceptors nor
                // the profile.
                ORBRas.orbTrcLogger.exception(4104L, this, "establishComponents", ex);
            }
        }
    }

    /** IORInfo: the POA's policy of the type (else INV_POLICY); components go to the profile being made. */
    public Policy get_effective_policy(int type)
    {
        // The first policy of the requested type wins.
        for (Policy p : policies)
            if (p.policy_type() == type)
                return p;
        throw new INV_POLICY(0x4F4D0002, CompletionStatus.COMPLETED_NO);
    }
    public void add_ior_component(TaggedComponent c) { add_ior_component_to_profile(c, 0); }

    public void add_ior_component_to_profile(TaggedComponent c, int profileId)
    {
        // Only profile id 0, the IIOP profile tag, is accepted, since the single profile being
        // made is the only target.
        if (profileId != 0)
            throw new BAD_PARAM(0x4F4D001D, CompletionStatus.COMPLETED_NO);
        profile.addComponent(c);
    }

    /**
     * The object reference template operations are not kept and raise NO_RESOURCES.
     */
    public int manager_id() { throw notKept(); }
    public short state() { throw notKept(); }
    public ObjectReferenceTemplate adapter_template() { throw notKept(); }
    public ObjectReferenceFactory current_factory() { throw notKept(); }
    public void current_factory(ObjectReferenceFactory f) { throw notKept(); }

    /** Runs send_request on a copy of the PICurrent slots; null without interceptors. */
    public RequestInfoImpl sendRequest(ClientGIOP.Call c)
    {
        // The slots are cloned so that a client interceptor's set_slot on the request info changes
        // only the request's array, not this thread's PICurrent; the Anys inside are shared.
        // Callers must take null to mean no interception.
        return clientInterceptors.isEmpty() ? null
            : new RequestInfoImpl(orb, clientInterceptors, c, current.getSlots(false).clone());
    }

    /** Runs the server starting points on fresh PICurrent slots, then the subcontract. */
    public OutputStream dispatch(ServerSubcontract sc, GIOPMessage m)
    {
        if (!serverInterceptors.isEmpty()) {
            // Fresh slots replace the thread's PICurrent, and the request info holds that same
            // array, so what server interceptors put in slots is what the servant sees in
            // PICurrent. The starting points run inside the constructor.
            RequestInfoImpl ri = m.info = new RequestInfoImpl(orb, serverInterceptors, m, current.getSlots(true));
            // A system exception from a starting point is thrown to the caller. The only other
            // outcome the constructor keeps is the RemarshalException of a ForwardRequest, which
            // is answered with a location forward to ri.forward.
            if (ri.exception instanceof SystemException x)
                throw x;
            if (ri.exception != null)
                return m.createLocationForward(orb.objectToIOR(ri.forward));
        }
        return sc.dispatch(m.key, m.operation, m.in, m);
    }
}
