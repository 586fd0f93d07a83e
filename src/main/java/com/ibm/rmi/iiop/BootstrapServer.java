/*
 * Dispatches bootstrap requests to the ORB's initial reference client, resolving names only among
 * its locally registered references. "list" filters LocalObject instances out of the local names,
 * and "get" marshals a null reference in their place, so they never leave the process.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** Key "INIT": "get" (name -> object, nil if unknown or local-only) and "list" of the names "get" gives. */
public class BootstrapServer implements ServerSubcontract
{
    private final com.ibm.CORBA.iiop.ORB orb;

    public BootstrapServer(com.ibm.CORBA.iiop.ORB orb) { this.orb = orb; }
    /**
     * Every key is claimed as present, so a locate request here always succeeds.
     */
    public boolean locate(ObjectKey key) { return true; }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh)
    {
        var refs = orb.getInitialReferenceClient();
        if (op.equals("list")) {
            OutputStream out = rh.createReply();
            StringSeqHelper.write(out, java.util.Arrays.stream(refs.listLocal())
                .filter(n -> !(refs.resolveLocal(n) instanceof LocalObject)).toArray(String[]::new));
            return out;
        }
        if (!op.equals("get"))
            throw new BAD_OPERATION(op, 1229127185, CompletionStatus.COMPLETED_NO);
        org.omg.CORBA.Object o = refs.resolveLocal(in.read_string());
        OutputStream out = rh.createReply();
        out.write_Object(o instanceof LocalObject ? null : o);
        return out;
    }
}
