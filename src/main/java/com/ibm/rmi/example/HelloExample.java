/*
 * Runs a server ORB and a client ORB in one JVM, both bound to the loopback address, and makes one
 * call with raw portable streams. The server connects the servant, its stringified IOR becomes a
 * client stub, and the request body is a single string whose reply the client prints.
 */
package com.ibm.rmi.example;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;

/** Two ORBs in one JVM on 127.0.0.1: the client calls hello("world") on the server's servant. */
public class HelloExample
{
    /** The servant: any operation takes a string and returns a greeting. */
    static class Hello extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids() { return new String[] { "IDL:example/Hello:1.0" }; }

        /**
         * The operation name is ignored, so every request must carry exactly one string argument.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            OutputStream out = rh.createReply();
            out.write_string("Hello, " + in.read_string() + "!");
            return out;
        }
    }

    public static void main(String[] args) throws Exception
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        ORB server = ORB.init(args, p), client = ORB.init(args, p);
        Hello servant = new Hello();
        server.connect(servant);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
        OutputStream out = stub._request("hello", true);
        out.write_string("world");
        System.out.println("client got: " + stub._invoke(out).read_string());
        client.shutdown(true);
        server.shutdown(true);
    }
}
