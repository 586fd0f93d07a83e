/*
 * Builds and sends a Dynamic Invocation request through the target stub's portable delegate.
 * Missing argument, result, exception and context lists default to empty ones from the ORB, the
 * add_*_arg methods append Anys the caller fills, and send marshals in-direction arguments, then
 * reads the return value and out-direction arguments back in list order. invoke records completion
 * in a CompletableFuture that poll_response and get_response watch; send_deferred swaps in a fresh
 * future and runs the call on another thread.
 */
package com.ibm.rmi.corba;

import java.util.concurrent.CompletableFuture;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** A DII request; a listed user exception lands in env() as UnknownUserException, a system one is also thrown. */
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
    private volatile CompletableFuture done = new CompletableFuture();

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args,
                       NamedValue result, ExceptionList exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.op = op;
        this.args = args != null ? args : orb.create_list(0);
        // set_return_type sets the type on this default Any; send reads a result into it only when
        // that type's kind is above tk_void.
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
    public void set_return_type(TypeCode tc) { result.value().type(tc); }
    public Any return_value() { return result.value(); }

    private Any arg(String name, int flags) { return args.add_value(name, orb.create_any(), flags).value(); }

    public Any add_in_arg() { return arg("", ARG_IN.value); }
    public Any add_named_in_arg(String name) { return arg(name, ARG_IN.value); }
    public Any add_inout_arg() { return arg("", ARG_INOUT.value); }
    public Any add_named_inout_arg(String name) { return arg(name, ARG_INOUT.value); }
    public Any add_out_arg() { return arg("", ARG_OUT.value); }
    public Any add_named_out_arg(String name) { return arg(name, ARG_OUT.value); }

    private void send(boolean responseExpected)
    {
        ObjectImpl t = (ObjectImpl) target;
        InputStream in = null;
        try {
            try {
                OutputStream out = t._request(op, responseExpected);
                // ARG_INOUT has both the IN and OUT bits, so these bit tests send inout values and
                // also read them back.
                for (int i = 0; i < args.count(); i++)
                    if ((args.item(i).flags() & ARG_IN.value) != 0)
                        args.item(i).value().write_value(out);
                in = t._invoke(out);
                // With no reply stream nothing is read back; tk_null and tk_void carry no result
                // bytes.
                if (in != null && result.value().type().kind().value() > TCKind._tk_void)
                    result.value().read_value(in, result.value().type());
                for (int i = 0; in != null && i < args.count(); i++)
                    if ((args.item(i).flags() & ARG_OUT.value) != 0)
                        args.item(i).value().read_value(in, args.item(i).value().type());
            } catch (RemarshalException e) {
                // Restarts the whole send, writing every argument again on a fresh stream from
                // _request.
                send(responseExpected);
            } catch (ApplicationException e) {
                for (int i = 0; i < exceptions.count(); i++) {
                    // The reply's repository id picks the matching TypeCode from the exception
                    // list, which decodes the exception body into an Any for env; nothing is
                    // thrown to the caller.
                    if (e.getId().equals(exceptions.item(i).id())) {
                        Any a = orb.create_any();
                        a.read_value(e.getInputStream(), exceptions.item(i));
                        env.exception(new UnknownUserException(a));
                        return;
                    }
                }
                throw new UNKNOWN("Unlisted user exception " + e.getId(), 1229127186, CompletionStatus.COMPLETED_MAYBE);
            }
        } catch (UserException e) { // Bounds, BadKind
            // Bounds and BadKind from walking the lists become BAD_PARAM with COMPLETED_NO.
            throw new BAD_PARAM(e.toString(), 1229127187, CompletionStatus.COMPLETED_NO);
        } finally {
            t._releaseReply(in);
        }
    }

    public void invoke()
    {
        try {
            send(true);
        } catch (SystemException e) {
            // The exception is stored in env and also rethrown, and the finally completes done
            // either way, so get_response returns after a failed call too.
            env.exception(e);
            throw e;
        } finally {
            done.complete(null);
        }
    }

    public void send_oneway() { send(false); }

    public void send_deferred()
    {
        // A new future per deferred send makes poll_response report false until invoke completes
        // it again, rather than seeing an earlier call's completion.
        done = new CompletableFuture();
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public boolean poll_response() { return done.isDone(); }
    /**
     * Blocks until done completes; the future a new request starts with stays incomplete until
     * some invoke finishes.
     */
    public void get_response() { done.join(); }
}
