package com.ibm.CORBA.iiop;

import java.util.Arrays;

import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The stub delegate of a reference: invocations go over GIOP (ClientGIOP), or to the servant
 * directly through servant_preinvoke when the object lives in this ORB.
 */
public class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final IOR ior;
    private volatile IOR forward;
    private volatile boolean located;

    public ClientSubcontract(com.ibm.rmi.iiop.ORB orb, IOR ior)
    {
        this.orb = orb;
        this.ior = ior;
    }

    /** Returns the reference's IOR. */
    public IOR marshal()
    {
        return ior;
    }

    /** Returns the IOR requests go to (the forwarded one after LOCATION_FORWARD). */
    public IOR getTarget()
    {
        return forward != null ? forward : ior;
    }

    public void setForward(IOR f)
    {
        forward = f;
        located = false;
    }

    public boolean isLocated()
    {
        return located;
    }

    public void setLocated()
    {
        located = true;
    }

    /** Returns the servant when the object is connected in this ORB, else null. */
    public ObjectImpl getLocalServant()
    {
        Profile p = ior.getProfile();
        if (p == null || p.getObjectKeyObject().getSubcontractId() < 0
            || p.getPort() != 0 && p.getPort() != orb.getTransportManager().getListenerPort())
            return null;
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(p.getObjectKeyObject());
        return sc instanceof ServerDelegate ? ((ServerDelegate) sc).getServant(p.getObjectKeyObject()) : null;
    }

    private InputStream call(org.omg.CORBA.Object self, String op, String arg)
    {
        while (true) {
            try {
                OutputStream out = request(self, op, true);
                if (arg != null)
                    out.write_string(arg);
                return invoke(self, out);
            } catch (RemarshalException e) {
                // forwarded: again
            } catch (ApplicationException e) {
                throw new UNKNOWN(e.getId(), 1229127182, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        return call(self, "_interface", null).read_Object();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id)
    {
        if (id.equals(ior.getTypeId()) || Arrays.asList(((ObjectImpl) self)._ids()).contains(id))
            return true;
        ObjectImpl s = getLocalServant();
        if (s != null)
            return Arrays.asList(s._ids()).contains(id);
        return call(self, "_is_a", id).read_boolean();
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        try {
            return getLocalServant() == null && call(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
    {
        if (self == other)
            return true;
        try {
            IOR o = ((ClientSubcontract) ((ObjectImpl) other)._get_delegate()).marshal();
            return ior.getProfile() != null && ior.getProfile().isEquivalent(o.getProfile());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int hash(org.omg.CORBA.Object self, int max)
    {
        Profile p = ior.getProfile();
        int h = p == null ? 0 : Arrays.hashCode(p.getObjectKeyObject().getBytes());
        return (int) ((h & 0xffffffffL) % ((long) max + 1));
    }

    public Request request(org.omg.CORBA.Object self, String op)
    {
        return new RequestImpl(orb, self, null, op, null, null, null, null);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op,
                                  NVList args, NamedValue result)
    {
        return new RequestImpl(orb, self, ctx, op, args, result, null, null);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op,
                                  NVList args, NamedValue result, ExceptionList excs, ContextList ctxs)
    {
        return new RequestImpl(orb, self, ctx, op, args, result, excs, ctxs);
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb;
    }

    public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected)
    {
        return orb.getClientGIOP().request(this, op, responseExpected);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
        throws ApplicationException, RemarshalException
    {
        return orb.getClientGIOP().invoke(out);
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream in)
    {
    }

    /** False when request interceptors must see the call (NoLocalInterceptors off). */
    public boolean is_local(org.omg.CORBA.Object self)
    {
        return !orb.getInterceptorManager().interceptsLocal() && getLocalServant() != null;
    }

    /** Hands the local servant to the stub, kept as the ORB's proxy invoke until postinvoke. */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                                                  String op, Class expectedType)
    {
        ObjectImpl s = is_local(self) ? getLocalServant() : null;
        if (s == null)
            return null;
        ServantObject so = new ServantObject();
        so.servant = s;
        so.typeMismatch = expectedType != null && !expectedType.isInstance(s);
        orb.setProxyInvoke(so);
        return so;
    }

    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject so)
    {
        orb.clearProxyInvoke();
    }
}
