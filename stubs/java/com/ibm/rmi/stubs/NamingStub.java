/*
 * Stand-in for a CORBA naming service (CosNaming::NamingContextExt), the outside program that
 * corbaname: URLs and "NameService" references reach.
 */
package com.ibm.rmi.stubs;

import com.ibm.rmi.TestSupport;

import java.util.Arrays;
import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ObjectHelper;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.*;
import org.omg.CosNaming.*;
import org.omg.CosNaming.NamingContextPackage.*;

/** A naming context servant. */
public class NamingStub extends ObjectImpl implements InvokeHandler
{
    private final Hashtable bindings = new Hashtable();

    /** Connects a new context to orb and registers it as the initial reference "NameService". */
    public static NamingStub start(org.omg.CORBA.ORB orb) throws Exception
    {
        NamingStub root = new NamingStub();
        orb.connect(root);
        ((com.ibm.rmi.iiop.ORB) orb).register_initial_reference("NameService", root);
        return root;
    }

    public static void main(String[] args) throws Exception
    {
        org.omg.CORBA.ORB orb = TestSupport.init(args, "com.ibm.CORBA.ListenerPort", args[0]);
        start(orb);
        System.out.println("corbaloc:iiop:127.0.0.1:" + args[0] + "/NameService");
        orb.run();
    }

    public String[] _ids()
    {
        return new String[] { NamingContextExtHelper.id(), NamingContextHelper.id() };
    }

    /** Only bind, rebind (one-component names), resolve and resolve_str ("id.kind" joined by '/'). */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
    {
        // A real CosNaming context also serves unbind, list, new_context and the other
        // NamingContextExt operations; this stub answers those with BAD_OPERATION.
        if (!op.matches("(re)?bind|resolve(_str)?"))
            throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
        OutputStream out;
        try {
            NameComponent[] n = !op.equals("resolve_str") ? NameHelper.read(in)
                : Arrays.stream(in.read_string().split("/")).map(s -> new NameComponent(
                    s.replaceFirst("\\..*", ""), s.replaceFirst("[^.]*\\.?", ""))).toArray(NameComponent[]::new);
            if (n.length == 0 || op.endsWith("bind") && n.length > 1)
                throw new InvalidName();
            Object key = Arrays.asList(n[0].id, n[0].kind);
            org.omg.CORBA.Object obj = (org.omg.CORBA.Object) bindings.get(key);
            if (op.endsWith("bind")) {
                if (op.equals("bind") && obj != null)
                    throw new AlreadyBound();
                bindings.put(key, in.read_Object());
                return rh.createReply();
            }
            if (obj == null)
                throw new NotFound(NotFoundReason.missing_node, n);
            ObjectHelper.write(out = rh.createReply(), n.length == 1 ? obj
                : NamingContextHelper.unchecked_narrow(obj).resolve(Arrays.copyOfRange(n, 1, n.length)));
        } catch (NotFound e) {
            NotFoundHelper.write(out = rh.createExceptionReply(), e);
        } catch (AlreadyBound e) {
            AlreadyBoundHelper.write(out = rh.createExceptionReply(), e);
        } catch (UserException e) { // InvalidName, or CannotProceed from a bound context
            // CannotProceed from a bound context comes back as InvalidName here, while a real
            // context passes CannotProceed on.
            InvalidNameHelper.write(out = rh.createExceptionReply(), new InvalidName());
        }
        return out;
    }
}
