/*
 * Stand-in for a CORBA naming service (CosNaming::NamingContextExt), the outside program that
 * corbaname: URLs and "NameService" references reach. It runs on this ORB and does only what
 * corbaname resolution and the tests use: bind, rebind, resolve and resolve_str (names "id.kind"
 * joined by '/', no escapes; a bound context resolves the rest of a compound name). Other
 * operations fail with a system exception.
 * Start: java -cp <classpath> com.ibm.rmi.stubs.NamingStub PORT
 * serves corbaloc:iiop:127.0.0.1:PORT/NameService; tests call start(orb) on their own ORB.
 */
package com.ibm.rmi.stubs;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ObjectHelper;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NameHelper;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.InvalidNameHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundHelper;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/** A naming context servant connected to the ORB with orb.connect. */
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

    /** Runs the naming service on 127.0.0.1:args[0] until killed. */
    public static void main(String[] args) throws Exception
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        p.put("com.ibm.CORBA.ListenerPort", args[0]);
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, p);
        start(orb);
        System.out.println("corbaloc:iiop:127.0.0.1:" + args[0] + "/NameService");
        orb.run();
    }

    public String[] _ids()
    {
        return new String[] { NamingContextExtHelper.id(), NamingContextHelper.id() };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
    {
        try {
            NameComponent[] n = op.equals("resolve_str") ? name(in.read_string()) : NameHelper.read(in);
            if (op.startsWith("resolve")) {
                OutputStream out = rh.createReply();
                ObjectHelper.write(out, resolve(n));
                return out;
            }
            if (!op.equals("bind") && !op.equals("rebind")) {
                throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
            }
            org.omg.CORBA.Object obj = in.read_Object();
            if (n.length != 1) {
                throw new InvalidName();
            }
            if (op.equals("bind") && bindings.containsKey(key(n[0]))) {
                throw new AlreadyBound();
            }
            bindings.put(key(n[0]), obj);
            return rh.createReply();
        } catch (UserException e) {
            OutputStream out = rh.createExceptionReply();
            if (e instanceof NotFound) {
                NotFoundHelper.write(out, (NotFound) e);
            } else if (e instanceof AlreadyBound) {
                AlreadyBoundHelper.write(out, (AlreadyBound) e);
            } else {
                InvalidNameHelper.write(out, (InvalidName) e);
            }
            return out;
        }
    }

    private org.omg.CORBA.Object resolve(NameComponent[] n) throws UserException
    {
        if (n.length == 0) {
            throw new InvalidName();
        }
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) bindings.get(key(n[0]));
        if (obj == null) {
            throw new NotFound(NotFoundReason.missing_node, n);
        }
        return n.length == 1 ? obj
            : NamingContextHelper.unchecked_narrow(obj).resolve(Arrays.copyOfRange(n, 1, n.length));
    }

    private static Object key(NameComponent c)
    {
        return Arrays.asList(c.id, c.kind);
    }

    private static NameComponent[] name(String s)
    {
        String[] parts = s.split("/");
        NameComponent[] n = new NameComponent[parts.length];
        for (int i = 0; i < n.length; i++) {
            int dot = parts[i].indexOf('.');
            n[i] = dot < 0 ? new NameComponent(parts[i], "")
                : new NameComponent(parts[i].substring(0, dot), parts[i].substring(dot + 1));
        }
        return n;
    }
}
