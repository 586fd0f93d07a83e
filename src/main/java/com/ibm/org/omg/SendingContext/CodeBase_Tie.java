/*
 * Skeleton for the SendingContext CodeBase servant. _invoke reads each operation's arguments from
 * the request stream and calls the matching method, which just passes the call to the
 * FVDCodeBaseImpl. It then writes the result into a reply made by the ResponseHandler. Unknown
 * operations raise BAD_OPERATION.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;
import java.util.Arrays;
import org.omg.CORBA.*;
import org.omg.CORBA.ValueDefPackage.*;
import org.omg.CORBA.portable.*;
import org.omg.SendingContext.*;
import org.omg.SendingContext.CodeBasePackage.*;

/** The code base servant's skeleton, calling an FVDCodeBaseImpl. */
public class CodeBase_Tie extends ObjectImpl implements CodeBase, InvokeHandler
{
    private final FVDCodeBaseImpl impl;

    public CodeBase_Tie(FVDCodeBaseImpl impl) { this.impl = impl; }

    public String[] _ids() { return new String[] { CodeBaseHelper.id() }; }

    /** Runs a CodeBase operation; TypeCodes are made by the tie's ORB, nil URLs written as "". */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
    {
        OutputStream out;
        // Set on every request before any operation runs, so even the first call finds it.
        impl.setORB(_orb());
        switch (op) {
        case "get_ir":
            RepositoryHelper.write(out = rh.createReply(), get_ir());
            break;
        case "implementation":
        case "implementationx":
            // A null URL is written as the empty string, since a CDR string has no null.
            String s = implementation(in.read_string());
            (out = rh.createReply()).write_string(s == null ? "" : s);
            break;
        case "implementations":
            String[] a = implementations(RepositoryIdSeqHelper.read(in));
            // Each null element is replaced the same way, in place in the array the impl returned.
            Arrays.setAll(a, i -> a[i] == null ? "" : a[i]);
            URLSeqHelper.write(out = rh.createReply(), a);
            break;
        case "meta":
            FullValueDescription d = meta(in.read_string());
            FullValueDescriptionHelper.write(out = rh.createReply(), d);
            break;
        case "metas":
            FullValueDescription[] ds = metas(RepositoryIdSeqHelper.read(in));
            ValueDescSeqHelper.write(out = rh.createReply(), ds);
            break;
        case "bases":
            String[] b = bases(in.read_string());
            RepositoryIdSeqHelper.write(out = rh.createReply(), b);
            break;
        default:
            // Completion is NO because nothing has run for an unknown operation.
            throw new BAD_OPERATION(op, 1330446341, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }

    public Repository get_ir() { return impl.get_ir(); }
    public String implementation(String x) { return impl.implementation(x); }
    public String implementationx(String x) { return impl.implementationx(x); }
    public String[] implementations(String[] x) { return impl.implementations(x); }
    public FullValueDescription meta(String x) { return impl.meta(x); }
    public FullValueDescription[] metas(String[] x) { return impl.metas(x); }
    public String[] bases(String x) { return impl.bases(x); }
}
