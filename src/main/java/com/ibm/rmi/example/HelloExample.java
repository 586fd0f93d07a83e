package com.ibm.rmi.example;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A server ORB and a client ORB in one JVM on 127.0.0.1: the client calls hello("world") on a
 * servant connected in the server and prints what came back.
 */
public class HelloExample
{
    /** The servant: hello(in string name) returns a greeting. */
    static class Hello extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids()
        {
            return new String[] { "IDL:example/Hello:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            if (!op.equals("hello"))
                throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
            String name = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string("Hello, " + name + "!");
            return out;
        }
    }

    public static void main(String[] args) throws Exception
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        ORB server = ORB.init(args, p);
        ORB client = ORB.init(args, p);
        Hello servant = new Hello();
        server.connect(servant);
        String ior = server.object_to_string(servant);
        System.out.println("server: " + ior);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(ior);
        OutputStream out = stub._request("hello", true);
        out.write_string("world");
        InputStream in = stub._invoke(out);
        System.out.println("client got: " + in.read_string());
        client.shutdown(true);
        server.shutdown(true);
    }
}
