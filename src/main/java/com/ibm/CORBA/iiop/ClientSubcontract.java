/*
 * Serves as the delegate behind each stub, sending requests through the ORB's client GIOP or
 * calling a servant of this ORB directly. The target IOR starts as the reference's own; setForward
 * replaces it and resets located. getLocalServant checks the object key and port against this ORB
 * and asks the owning ServerDelegate for the servant. is_a, non_existent, is_local and
 * servant_preinvoke use that servant before they go remote. call retries a built-in request until
 * a reply arrives.
 */
package com.ibm.CORBA.iiop;

import java.util.Arrays;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.portable.*;

/** The stub delegate: calls go over GIOP, or to a servant of this ORB through servant_preinvoke. */
public class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final IOR ior;
    /**
     * Set by setForward; volatile so getTarget on any thread sees the latest forward.
     */
    private volatile IOR forward;
    /** True once a LocateRequest found the target here. */
    public volatile boolean located;

    public ClientSubcontract(com.ibm.rmi.iiop.ORB orb, IOR ior)
    {
        this.orb = orb;
        this.ior = ior;
    }

    /** The reference's IOR, and the one requests go to (differs after a forward). */
    public IOR marshal() { return ior; }
    /**
     * Example: after setForward(f), getTarget returns f while marshal still returns the original
     * ior, so the reference written out never changes.
     */
    public IOR getTarget() { return forward != null ? forward : ior; }

    public void setForward(IOR f)
    {
        forward = f;
        // The new target has not been located, so an earlier LocateRequest answer no longer holds.
        located = false;
    }

    /** The servant connected in this ORB, or null. */
    public ObjectImpl getLocalServant()
    {
        Profile p = ior.getProfile();
        // A key without this ORB's magic has subcontract id -1 and is never local. Port 0 (a
        // callback profile) and the listener's own port count as local; any other port means
        // another server. The check uses the reference's own IOR, not a forward.
        if (p.getObjectKeyObject().getSubcontractId() < 0
            || p.getPort() != 0 && p.getPort() != orb.getTransportManager().getListenerPort())
            return null;
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(p.getObjectKeyObject());
        // Only a ServerDelegate can hand back a servant; a subcontract of any other type gives
        // null, so the call goes remote.
        return sc instanceof ServerDelegate d ? d.getServant(p.getObjectKeyObject()) : null;
    }

    private InputStream call(Object self, String op, String arg)
    {
        // A RemarshalException drops the request, and the loop builds a new one through request.
        while (true) {
            try {
                OutputStream out = request(self, op, true);
                if (arg != null)
                    out.write_string(arg);
                return invoke(self, out);
            } catch (RemarshalException e) {
            } catch (ApplicationException e) {
                // A user-exception reply becomes UNKNOWN, with the exception's repository id as
                // the message and completion status maybe.
                throw new UNKNOWN(e.getId(), 1229127182, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public Object get_interface_def(Object self) { return call(self, "_interface", null).read_Object(); }
    /**
     * References are not counted, so duplicate returns the same stub and release does nothing.
     */
    public Object duplicate(Object self) { return self; }
    public void release(Object self) { }
    public org.omg.CORBA.ORB orb(Object self) { return orb; }
    public void releaseReply(Object self, InputStream in) { }

    public boolean is_a(Object self, String id)
    {
        // Answers without any call when the id is the IOR's type id or one the stub itself
        // declares.
        if (id.equals(ior.getTypeId()) || Arrays.asList(((ObjectImpl) self)._ids()).contains(id))
            return true;
        // Otherwise a collocated servant's own ids decide; only a remote object gets an _is_a
        // request.
        ObjectImpl s = getLocalServant();
        return s != null ? Arrays.asList(s._ids()).contains(id) : call(self, "_is_a", id).read_boolean();
    }

    public boolean non_existent(Object self)
    {
        try {
            // A local servant means the object exists. Remotely the server's answer is used, and
            // an OBJECT_NOT_EXIST from that call also counts as gone.
            return getLocalServant() == null && call(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public boolean is_equivalent(Object self, Object other)
    {
        try {
            // Compares the stored IORs' profiles, not the forward targets. A non-stub or a
            // delegate of another type throws ClassCastException, and a null profile throws
            // NullPointerException; both are caught below as not equivalent.
            Profile p = ior.getProfile(), o = ((ClientSubcontract) ((ObjectImpl) other)._get_delegate()).ior.getProfile();
            // Equivalent means the same stub, or the same port, host and object key.
            return self == other || p.getPort() == o.getPort() && p.getHost().equals(o.getHost())
                && p.getObjectKeyObject().equals(o.getObjectKeyObject());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int hash(Object self, int max)
    {
        // Masks the key hash to unsigned 32 bits and takes it mod max+1 in long arithmetic, so the
        // result lies in 0..max even for max = Integer.MAX_VALUE. Example: hash -1 becomes
        // 4294967295, and with max 9 that gives 4294967295 % 10 = 5.
        return (int) ((ior.getProfile().getObjectKeyObject().hashCode() & 0xffffffffL) % (max + 1L));
    }

    /**
     * All DII request forms end in the seven-argument create_request, with null for the parts not
     * given.
     */
    public Request request(Object self, String op) { return create_request(self, null, op, null, null, null, null); }

    public Request create_request(Object self, Context ctx, String op, NVList args, NamedValue result)
    {
        return create_request(self, ctx, op, args, result, null, null);
    }

    public Request create_request(Object self, Context ctx, String op, NVList args, NamedValue result,
                                  ExceptionList excs, ContextList ctxs)
    {
        return new com.ibm.rmi.corba.RequestImpl(orb, self, ctx, op, args, result, excs, ctxs);
    }

    public OutputStream request(Object self, String op, boolean responseExpected)
    {
        // Hands this delegate to the ORB's client GIOP, which returns the stream for the
        // arguments; invoke later sends that same stream.
        return orb.getClientGIOP().request(this, op, responseExpected);
    }

    public InputStream invoke(Object self, OutputStream out) throws ApplicationException, RemarshalException
    {
        return orb.getClientGIOP().invoke(out);
    }

    /** False when request interceptors must see the call. */
    public boolean is_local(Object self)
    {
        // The servant is used directly only when interceptors are not set to see local calls,
        // since a direct call would skip them.
        return !orb.getInterceptorManager().interceptsLocal() && getLocalServant() != null;
    }

    /** The local servant, the ORB's proxy invoke until postinvoke. */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(Object self, String op, Class expectedType)
    {
        ObjectImpl s = is_local(self) ? getLocalServant() : null;
        if (s == null)
            return null;
        ServantObject so = new ServantObject();
        so.servant = s;
        // typeMismatch tells the stub the servant is not of the expected type; a null expectedType
        // never mismatches.
        so.typeMismatch = expectedType != null && !expectedType.isInstance(s);
        // The ORB holds this servant object as the proxy invoke until servant_postinvoke clears
        // it, so each non-null preinvoke must be paired with a postinvoke.
        orb.setProxyInvoke(so);
        return so;
    }

    public void servant_postinvoke(Object self, org.omg.CORBA.portable.ServantObject so)
    {
        orb.clearProxyInvoke();
    }
}
