package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;
import org.omg.CORBA.*;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.*;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;
import org.omg.SendingContext.CodeBasePackage.*;

/** Skeleton of the code base servant: dispatches CodeBase requests to an FVDCodeBaseImpl. */
public class CodeBase_Tie extends ObjectImpl implements CodeBase, InvokeHandler
{
    private final FVDCodeBaseImpl impl;

    /** Creates the tie for the implementation. */
    public CodeBase_Tie(FVDCodeBaseImpl impl) { this.impl = impl; }

    public String[] _ids() { return new String[] { CodeBaseHelper.id() }; }

    /** Connecting sets the delegate; the implementation then makes TypeCodes with its ORB. */
    public void _set_delegate(Delegate d)
    {
        super._set_delegate(d);
        if (d != null)
            impl.setORB(d.orb(this));
    }

    /** Reads the arguments of a CodeBase operation, runs it and writes the reply (nil URLs as ""). */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
    {
        OutputStream out;
        String[] a;
        switch (op) {
        case "get_ir":
            RepositoryHelper.write(out = rh.createReply(), get_ir());
            break;
        case "implementation":
        case "implementationx":
            String s = implementation(RepositoryIdHelper.read(in));
            URLHelper.write(out = rh.createReply(), s == null ? "" : s);
            break;
        case "implementations":
            a = implementations(RepositoryIdSeqHelper.read(in));
            for (int i = 0; i < a.length; i++)
                a[i] = a[i] == null ? "" : a[i];
            URLSeqHelper.write(out = rh.createReply(), a);
            break;
        case "meta":
            FullValueDescription d = meta(RepositoryIdHelper.read(in));
            FullValueDescriptionHelper.write(out = rh.createReply(), d);
            break;
        case "metas":
            FullValueDescription[] ds = metas(RepositoryIdSeqHelper.read(in));
            ValueDescSeqHelper.write(out = rh.createReply(), ds);
            break;
        case "bases":
            a = bases(RepositoryIdHelper.read(in));
            RepositoryIdSeqHelper.write(out = rh.createReply(), a);
            break;
        default:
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
