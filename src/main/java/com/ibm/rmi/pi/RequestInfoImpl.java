/*
 * Carries one intercepted request through its interception points, serving as both
 * ClientRequestInfo and ServerRequestInfo. The constructor runs the starting points, counting in
 * pending how many interceptors started; end later runs the ending points of just those, in
 * reverse, and lets each one replace the outcome. On the client, invoke sends the call between the
 * two phases; on the server, InterceptorManager.dispatch creates the info and the reply path calls
 * sendReply once. Slot calls act on the array passed in, by overriding getSlots.
 */
package com.ibm.rmi.pi;

import static org.omg.CORBA.CompletionStatus.*;

import java.util.*;

import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.GIOPMessage;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

/**
 * A call or server message and its interception points; outcome: null, a system exception,
 * ApplicationException or RemarshalException (forward).
 */
public class RequestInfoImpl extends CurrentImpl implements ClientRequestInfo, ServerRequestInfo
{
    private final List interceptors;
    private final ClientGIOP.Call call;
    private final GIOPMessage message;
    private final Any[] slots;
    /**
     * Portable Interceptor reply status: -1 until end runs, then 0 for success, 1 for a system
     * exception, 2 for a user exception and 3 for a location forward.
     */
    private short replyStatus = -1;
    /**
     * Counts the interceptors whose starting point completed; end decrements it as it runs their
     * ending points.
     */
    private int pending;
    org.omg.CORBA.Object forward;
    Exception exception;

    /** Runs the starting point (and receive_request for a GIOPMessage call), keeping the exception raised. */
    RequestInfoImpl(com.ibm.rmi.iiop.ORB orb, List interceptors, ClientGIOP.Call call, Any[] slots)
    {
        super(orb);
        this.interceptors = interceptors;
        this.call = call;
        message = call instanceof GIOPMessage m ? m : null;
        this.slots = slots;
        try {
            // pending advances only after an interceptor returns, so one that throws is not
            // counted and gets no ending point.
            for (; pending < interceptors.size(); pending++)
                if (message == null)
                    ((ClientRequestInterceptor) interceptors.get(pending)).send_request(this);
                else
                    ((ServerRequestInterceptor) interceptors.get(pending)).receive_request_service_contexts(this);
            // Server side only: receive_request runs after every receive_request_service_contexts
            // call has succeeded. If one of these receive_request calls throws, pending stays at
            // the full count, so all interceptors still get an ending point.
            for (int i = 0; message != null && i < pending; i++)
                ((ServerRequestInterceptor) interceptors.get(i)).receive_request(this);
        } catch (ForwardRequest f) {
            // A ForwardRequest becomes a RemarshalException with forward set; exceptions of other
            // kinds propagate to the caller.
            exception = forward(f);
        } catch (SystemException e) {
            exception = e;
        }
    }

    static NO_RESOURCES notKept() { return new NO_RESOURCES(0x4F4D0001, COMPLETED_NO); }

    public int request_id() { return call.requestId; }
    public String operation() { return call.operation; }
    public boolean response_expected() { return call.responseExpected; }
    public short sync_scope() { return org.omg.Messaging.SYNC_WITH_TRANSPORT.value; }
    public short reply_status() { return replyStatus; }
    public String server_id() { return "" + orb.getServerId(); }
    public String orb_id() { return ""; }
    public org.omg.Dynamic.Parameter[] arguments() { throw notKept(); }
    public TypeCode[] exceptions() { throw notKept(); }
    public String[] contexts() { throw notKept(); }
    public String[] operation_context() { throw notKept(); }
    public Any result() { throw notKept(); }
    public TaggedComponent get_effective_component(int id) { throw notKept(); }
    public TaggedComponent[] get_effective_components(int id) { throw notKept(); }
    public Policy get_request_policy(int type) { throw notKept(); }
    public Policy get_server_policy(int type) { throw notKept(); }
    public String[] adapter_name() { throw notKept(); }
    public String target_most_derived_interface() { throw notKept(); }
    public boolean target_is_a(String id) { throw notKept(); }
    public org.omg.CORBA.Object target() { return orb.IORToObject(call.target.marshal()); }
    public org.omg.CORBA.Object effective_target() { return orb.IORToObject(call.ior); }
    public TaggedProfile effective_profile() { return new TaggedProfile(TAG_INTERNET_IOP.value, call.ior.getProfile().toBytes(orb)); }
    public Any received_exception() { return sending_exception(); }
    public byte[] object_id() { return id(false); }
    public byte[] adapter_id() { return id(true); }
    /**
     * Returns the request's own slots and never the thread's, so get_slot and set_slot on this
     * info ignore PICurrent.
     */
    Any[] getSlots(boolean fresh) { return slots; }
    public ServiceContext get_request_service_context(int id) { return context(false, id, null, false); }
    public ServiceContext get_reply_service_context(int id) { return context(true, id, null, false); }
    public void add_request_service_context(ServiceContext c, boolean replace) { context(false, c.context_id, c, replace); }
    public void add_reply_service_context(ServiceContext c, boolean replace) { context(true, c.context_id, c, replace); }

    public org.omg.CORBA.Object forward_reference()
    {
        // When a client call has no forward, the reference comes from the IOR that the call's
        // target currently resolves to.
        return forward != null || message != null ? forward : orb.IORToObject(call.target.getTarget());
    }

    /**
     * Searches the call's request or reply contexts for the id. A read returns a new
     * ServiceContext holding the stored data, and a read of an absent id is BAD_PARAM. Adding over
     * an existing id needs replace, else BAD_INV_ORDER; an added context is appended after the
     * matching one is removed.
     */
    private ServiceContext context(boolean reply, int id, ServiceContext add, boolean replace)
    {
        List l = reply ? call.replyContexts : call.contexts;
        for (int i = 0; i < l.size(); i++) {
            com.ibm.CORBA.iiop.ServiceContext c = (com.ibm.CORBA.iiop.ServiceContext) l.get(i);
            if (c.getId() != id)
                continue;
            if (add == null)
                return new ServiceContext(id, c.getData());
            if (!replace)
                throw new BAD_INV_ORDER(0x4F4D000F, COMPLETED_NO);
            l.remove(i);
        }
        if (add == null)
            throw new BAD_PARAM(0x4F4D001A, COMPLETED_NO);
        l.add(new com.ibm.rmi.ServiceContext(id, add.context_data));
        return add;
    }

    public String received_exception_id()
    {
        // A user exception's id comes from the ApplicationException. Otherwise the id is read back
        // from the start of sending_exception's Any, because an exception's encoding begins with
        // its repository id.
        return exception instanceof ApplicationException a ? a.getId()
            : sending_exception().create_input_stream().read_string();
    }

    /** The system exception; UNKNOWN for a user exception (the ORB lacks its TypeCode). */
    public Any sending_exception()
    {
        SystemException e = exception instanceof SystemException x ? x : new UNKNOWN(0x4F4D0001, COMPLETED_MAYBE);
        // Both members, the minor code and the completion status, are typed ulong, so the same
        // StructMember is used twice.
        StructMember m = new StructMember("", orb.get_primitive_tc(TCKind.tk_ulong), null);
        Any a = orb.create_any();
        OutputStream out = a.create_output_stream();
        // Writes the exception into the Any's stream and reads it back under a matching exception
        // TypeCode, so the Any holds the exception as a typed value.
        GIOPMessage.writeSystemException(out, e);
        a.read_value(out.create_input_stream(), orb.create_exception_tc(GIOPMessage.repositoryId(e), "", new StructMember[] { m, m }));
        return a;
    }

    private byte[] id(boolean adapter)
    {
        // The adapter id is the key up to the end of the adapter name, and the object id is the
        // rest. For subcontract 2, POAImpl keys start with a two-byte big-endian name length: with
        // a 20-byte key, a 12-byte id part and a length of 5, n = 8 + 2 + 5 = 15, so adapter_id is
        // bytes 0-14 and object_id is the last 5. Works only on the server side, where message is
        // set.
        byte[] k = message.key.getBytes(), id = message.key.getId();
        int n = k.length - id.length + (message.key.getSubcontractId() == 2 ? 2 + ((id[0] & 0xff) << 8 | id[1] & 0xff) : 0);
        return adapter ? Arrays.copyOf(k, n) : Arrays.copyOfRange(k, n, k.length);
    }

    /** Runs the ending points of the started interceptors; returns the final outcome. */
    private Exception end(Exception e)
    {
        while (true) {
            exception = e;
            // Each pass recomputes the status from the current outcome, so an interceptor that
            // throws changes what the later ones see; for example, a SystemException from
            // send_reply turns the remaining calls into send_exception.
            replyStatus = (short) (e == null ? 0 : e instanceof RemarshalException ? 3 : e instanceof ApplicationException ? 2 : 1);
            if (pending == 0)
                return e;
            java.lang.Object o = interceptors.get(--pending);
            try {
                // Server points are chosen by outcome alone. On the client, a success with no
                // response expected is reported through receive_other, and so is a forward.
                if (message != null && e == null)
                    ((ServerRequestInterceptor) o).send_reply(this);
                else if (message != null && replyStatus < 3)
                    ((ServerRequestInterceptor) o).send_exception(this);
                else if (message != null)
                    ((ServerRequestInterceptor) o).send_other(this);
                else if (e == null && call.responseExpected)
                    ((ClientRequestInterceptor) o).receive_reply(this);
                else if (e != null && replyStatus < 3)
                    ((ClientRequestInterceptor) o).receive_exception(this);
                else
                    ((ClientRequestInterceptor) o).receive_other(this);
            } catch (ForwardRequest f) {
                e = forward(f);
            } catch (SystemException x) {
                e = x;
            }
        }
    }

    /** Sends the request unless send_request ended it, then runs the client ending points. */
    public InputStream invoke(ClientGIOP g, OutputStream out) throws ApplicationException, RemarshalException
    {
        InputStream in = null;
        try {
            // If send_request raised an exception, no message is sent, but the ending points still
            // run with that outcome.
            if (exception == null)
                in = g.reply(call, out);
        } catch (Exception x) {
            // Failures of the send or of the reply, including ApplicationException and
            // RemarshalException, become the outcome that the ending points see.
            exception = x;
        }
        Exception e = end(exception);
        if (e instanceof ApplicationException a)
            throw a;
        if (e instanceof RemarshalException r)
            throw r;
        if (e != null)
            throw (RuntimeException) e;
        return in;
    }

    private RemarshalException forward(ForwardRequest f)
    {
        forward = f.forward;
        // On the client, the forward is stored in the call's target, so the retry that the
        // RemarshalException causes goes to the new reference.
        if (message == null)
            call.target.setForward(orb.objectToIOR(forward));
        return new RemarshalException();
    }

    /** Runs the server ending points once for a reply status; returns the exception, forward IOR or null. */
    public java.lang.Object sendReply(int status, java.lang.Object detail)
    {
        // The interceptors run only on the first call; a later call just reports the outcome
        // already reached.
        if (replyStatus < 0) {
            forward = status == 3 ? orb.IORToObject((com.ibm.CORBA.iiop.IOR) detail) : null;
            // status uses GIOP reply codes (0 no exception, 1 user, 2 system, 3 forward) and is
            // mapped to the outcome that end expects. For a forward, detail is the IOR; for a
            // system exception, detail is the exception itself. A user exception is stood for by
            // an empty ApplicationException.
            end(status == 0 ? null : status == 1 ? new ApplicationException("", null)
                : status == 2 ? (Exception) detail : new RemarshalException());
        }
        // Returns what the reply must carry after the interceptors have run: the system exception
        // (possibly replaced), the forward IOR, or null for success and user exceptions.
        return replyStatus == 1 ? exception : replyStatus == 3 ? orb.objectToIOR(forward) : null;
    }
}
