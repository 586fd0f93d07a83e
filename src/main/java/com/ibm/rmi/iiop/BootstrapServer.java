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
        throw new BAD_OPERATION("createObjref", 1229127184, CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
    }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh)
    {
        OutputStream out;
        if (op.equals("get")) {
            org.omg.CORBA.Object o = orb.getInitialReferenceClient().resolveLocal(in.read_string());
            out = rh.createReply();
            out.write_Object(o instanceof LocalObject ? null : o);
        } else if (op.equals("list")) {
            String[] l = orb.getInitialReferenceClient().listLocal();
            out = rh.createReply();
            out.write_ulong(l.length);
            for (int i = 0; i < l.length; i++)
                out.write_string(l[i]);
        } else if (op.equals("_non_existent") || op.equals("_is_a")) {
            if (op.equals("_is_a"))
                in.read_string();
            out = rh.createReply();
            out.write_boolean(op.equals("_is_a"));
        } else {
            throw new BAD_OPERATION(op, 1229127185, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }

    public boolean locate(ObjectKey key)
    {
        return true;
    }
}
