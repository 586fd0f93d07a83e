package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The "IOR:" object URL, and the way from an IOR to a stub: an ObjectImpl whose delegate is a
 * ClientSubcontract for the IOR. The null IOR gives null.
 */
public class IorURL implements ObjectURL
{
    private final String iorString;
    private IOR ior;

    /** An URL of the "IOR:hex" form. */
    public IorURL(String s)
    {
        iorString = s;
    }

    /** An URL for a parsed IOR. */
    public IorURL(IOR ior, org.omg.CORBA.ORB orb)
    {
        iorString = null;
        this.ior = ior;
    }

    public org.omg.CORBA.Object resolve(com.ibm.CORBA.iiop.ORB orb)
    {
        IOR r = ior != null ? ior : new com.ibm.rmi.IOR(orb, iorString);
        if (r instanceof com.ibm.rmi.IOR && ((com.ibm.rmi.IOR) r).isNull())
            return null;
        final String[] ids = { r.getTypeId() };
        ObjectImpl stub = new org.omg.CORBA_2_3.portable.ObjectImpl() {
            public String[] _ids()
            {
                return ids;
            }
        };
        stub._set_delegate(new ClientSubcontract(orb, r));
        return stub;
    }
}
