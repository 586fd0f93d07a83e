package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;

/** Skeleton of the code base servant: dispatches CodeBase requests to an FVDCodeBaseImpl. */
public class CodeBase_Tie extends ObjectImpl implements CodeBase, InvokeHandler
{
    private final FVDCodeBaseImpl impl;

    /** Creates the tie for the implementation. */
    public CodeBase_Tie(FVDCodeBaseImpl impl) { this.impl = impl; }

    public String[] _ids() { return new String[] { CodeBaseHelper.id() }; }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) { return null; }

    public Repository get_ir() { return impl.get_ir(); }
    public String implementation(String x) { return impl.implementation(x); }
    public String implementationx(String x) { return impl.implementationx(x); }
    public String[] implementations(String[] x) { return impl.implementations(x); }
    public FullValueDescription meta(String x) { return impl.meta(x); }
    public FullValueDescription[] metas(String[] x) { return impl.metas(x); }
    public String[] bases(String x) { return impl.bases(x); }
}
