package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The bootstrap server under the key "INIT": "get" (string -> object, nil when unknown or
 * local-only) and "list" (-> sequence of strings) answer from this ORB's initial references.
 */
public class BootstrapServer implements ServerSubcontract
{
    private final com.ibm.CORBA.iiop.ORB orb;

    public BootstrapServer(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
    }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh)
    {
        if (op.equals("get")) {
            org.omg.CORBA.Object o = orb.getInitialReferenceClient().resolveLocal(in.read_string());
            OutputStream out = rh.createReply();
            out.write_Object(o instanceof LocalObject ? null : o);
            return out;
        }
        if (!op.equals("list"))
            throw new BAD_OPERATION(op, 1229127185, CompletionStatus.COMPLETED_NO);
        OutputStream out = rh.createReply();
        org.omg.CORBA.StringSeqHelper.write(out, orb.getInitialReferenceClient().listLocal());
        return out;
    }

    public boolean locate(ObjectKey key)
    {
        return true;
    }
}
