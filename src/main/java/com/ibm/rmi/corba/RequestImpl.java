package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request: in and inout arguments go out, the result and out/inout arguments come back;
 * a user exception listed in exceptions() lands in env() as an UnknownUserException, a system
 * exception lands there and is thrown by invoke.
 */
public class RequestImpl extends Request
{
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String op;
    private final NVList args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    private boolean done;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args,
                       NamedValue result, ExceptionList exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.op = op;
        this.args = args != null ? args : orb.create_list(0);
        this.result = result != null ? result : orb.create_named_value("", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
    }

    public org.omg.CORBA.Object target() { return target; }
    public String operation() { return op; }
    public NVList arguments() { return args; }
    public NamedValue result() { return result; }
    public Environment env() { return env; }
    public ExceptionList exceptions() { return exceptions; }
    public ContextList contexts() { return contexts; }
    public Context ctx() { return ctx; }
    public void ctx(Context c) { ctx = c; }

    private Any arg(String name, int flags)
    {
        return args.add_value(name, orb.create_any(), flags).value();
    }

    public Any add_in_arg() { return arg("", ARG_IN.value); }
    public Any add_named_in_arg(String name) { return arg(name, ARG_IN.value); }
    public Any add_inout_arg() { return arg("", 3); }
    public Any add_named_inout_arg(String name) { return arg(name, 3); }
    public Any add_out_arg() { return arg("", ARG_OUT.value); }
    public Any add_named_out_arg(String name) { return arg(name, ARG_OUT.value); }

    public void set_return_type(TypeCode tc)
    {
        result.value().type(tc);
    }

    public Any return_value()
    {
        return result.value();
    }

    private void call(boolean responseExpected)
    {
        try {
            send(responseExpected);
        } catch (Bounds | BadKind e) {
            throw new BAD_PARAM(e.toString(), 1229127187, CompletionStatus.COMPLETED_NO);
        }
    }

    private void send(boolean responseExpected) throws Bounds, BadKind
    {
        Delegate d = ((ObjectImpl) target)._get_delegate();
        InputStream in = null;
        try {
            OutputStream out = d.request(target, op, responseExpected);
            for (int i = 0; i < args.count(); i++)
                if ((args.item(i).flags() & ARG_IN.value) != 0)
                    args.item(i).value().write_value(out);
            in = d.invoke(target, out);
            TCKind k = result.value().type().kind();
            if (in != null && k != TCKind.tk_void && k != TCKind.tk_null)
                result.value().read_value(in, result.value().type());
            for (int i = 0; in != null && i < args.count(); i++)
                if ((args.item(i).flags() & ARG_OUT.value) != 0)
                    args.item(i).value().read_value(in, args.item(i).value().type());
        } catch (RemarshalException e) {
            send(responseExpected);
        } catch (ApplicationException e) {
            for (int i = 0; i < exceptions.count(); i++) {
                if (e.getId().equals(exceptions.item(i).id())) {
                    Any a = orb.create_any();
                    a.read_value(e.getInputStream(), exceptions.item(i));
                    env.exception(new UnknownUserException(a));
                    return;
                }
            }
            throw new UNKNOWN("Unlisted user exception " + e.getId(), 1229127186, CompletionStatus.COMPLETED_MAYBE);
        } finally {
            d.releaseReply(target, in);
        }
    }

    /** Runs the request, keeping a system exception in env(), and marks the response come. */
    void doInvoke()
    {
        try {
            invoke();
        } catch (SystemException e) {
            // kept in env()
        }
    }

    public void invoke()
    {
        try {
            call(true);
        } catch (SystemException e) {
            env.exception(e);
            throw e;
        } finally {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    public void send_oneway()
    {
        call(false);
    }

    public synchronized void send_deferred()
    {
        done = false;
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response()
    {
        return done;
    }

    public synchronized void get_response()
    {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // wait again
            }
        }
    }
}
