/*
 * Turns an "IOR:" string or an already parsed IOR into an object reference for the given ORB.
 * resolve builds a client delegate on the IOR, and when that delegate finds a servant in this same
 * ORB it reuses or records a stub cached against that servant, so repeated resolves of one local
 * object yield one stub.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.portable.ObjectImpl;

/** The "IOR:" URL: a stub for the IOR (null for the null IOR), cached for a servant of this ORB. */
public class IorURL implements ObjectURL
{
    private String iorString;
    private IOR ior;

    /** "IOR:hex", or a parsed IOR. */
    public IorURL(String s) { iorString = s; }
    public IorURL(IOR ior, org.omg.CORBA.ORB orb) { this.ior = ior; }

    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        // A string IOR is parsed again on every resolve call; an IOR passed to the constructor is
        // used as is.
        IOR r = ior != null ? ior : new com.ibm.rmi.IOR(orb, iorString);
        if (r.getProfile() == null)
            return null;
        ClientSubcontract delegate = new ClientSubcontract(orb, r);
        ObjectImpl tie = delegate.getLocalServant();
        ObjectImpl stub = tie == null ? null : (ObjectImpl) Utility.getStubForTie(tie);
        if (stub == null) {
            String[] ids = { r.getTypeId() };
            stub = new org.omg.CORBA_2_3.portable.ObjectImpl() {
                public String[] _ids() { return ids; }
            };
            stub._set_delegate(delegate);
            // Only a local servant gets a cached stub; a remote reference gets a fresh anonymous
            // stub on each resolve.
            if (tie != null)
                Utility.putStubForTie(tie, stub);
        }
        return stub;
    }
}
