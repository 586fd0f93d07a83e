/*
 * Builds and sends GIOP requests and locate requests for a client subcontract, then turns the
 * replies into streams or exceptions. request() may locate the target first, then connects, runs
 * the send interceptors, writes the header and parks a Call in calls under the returned stream.
 * The caller writes the arguments and hands that same stream to invoke(). invoke() takes the Call
 * back and reaches reply() either directly or through the interceptors' RequestInfoImpl. A forward
 * updates the subcontract's target and surfaces as RemarshalException, so the caller can start the
 * call again.
 */
package com.ibm.rmi;

import static org.omg.CORBA.CompletionStatus.*;

import java.io.IOException;
import java.util.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessage;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** The client side of GIOP 1.2: requests, locate requests, retries, timeouts and forwards. */
public class ClientGIOP
{
    /** A request as interceptors see it: one this ORB sends, or (GIOPMessage) one it read. */
    public static class Call
    {
        public ClientSubcontract target;
        public com.ibm.CORBA.iiop.IOR ior;
        public int requestId;
        public String operation;
        public boolean responseExpected;
        public List contexts = new ArrayList(), replyContexts = new ArrayList();
        public Connection conn;
        public com.ibm.rmi.pi.RequestInfoImpl info;
    }

    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Pending calls, keyed by their output stream, from request() until invoke(). Weak keys let a
     * stream abandoned before invoke() drop its Call. The synchronized wrapper lets several
     * threads start and invoke requests at once.
     */
    private final Map calls = Collections.synchronizedMap(new WeakHashMap());

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) { this.orb = orb; }

    /** The connection to the profile (port 0: a callback's own), with retries. */
    private Connection connect(Profile p)
    {
        // A port 0 profile has no address to dial. Only the connection the reference arrived over,
        // kept by IOR's reading constructor, can carry the call.
        if (p.getPort() == 0) {
            if (p.connection == null)
                throw new COMM_FAILURE("No connection for callback", 1229127174, COMPLETED_NO);
            return p.connection;
        }
        // Makes getRequestRetriesCount() + 1 attempts and sleeps getRequestRetriesDelay() before
        // every attempt but the first. With a count of 2 that is three attempts and two sleeps,
        // then a COMM_FAILURE carrying the last exception's text.
        for (int i = 0; ; i++) {
            try {
                if (i > 0)
                    Thread.sleep(orb.getRequestRetriesDelay());
                return orb.getTransportManager().getConnection(p.getHost(), p.getPort());
            } catch (IOException | InterruptedException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:1", e);
                if (i >= orb.getRequestRetriesCount())
                    throw new COMM_FAILURE(e.toString(), 1229127175, COMPLETED_NO);
            }
        }
    }

    private CDROutputStream start(com.ibm.CORBA.iiop.IOR ior, int type, int... ulongs)
    {
        CDROutputStream out = GIOPMessage.header(orb, type, ulongs);
        // The target address: 0 writes the object key bytes, 1 the profile's encoding and 2 the
        // whole IOR. For 1 and 2 an extra ulong 0 comes first.
        int d = orb.getAddressingDisposition();
        out.write_short((short) d);
        if (d > 0)
            out.write_ulong(0); // TAG_INTERNET_IOP or profile index
        if (d == 2)
            ((IOR) ior).write(out);
        else
            OctetSeqHelper.write(out, d == 1 ? ior.getProfile().toBytes(orb)
                                             : ior.getProfile().getObjectKeyObject().getBytes());
        return out;
    }

    /** Sends LocateRequests until the target is here, following forwards. */
    private void locate(ClientSubcontract d)
    {
        // Loops because a forward replaces the target, and the new target must be located too;
        // each pass takes a fresh connection and request id. Status 0 is an unknown object, 1 is
        // here, above 3 is a system exception, and 2 or 3 carries a forwarding IOR in the body.
        while (!d.located) {
            Connection conn = connect(d.getTarget().getProfile());
            int id = conn.nextRequestId();
            GIOPMessage m = conn.exchange(id, GIOPMessage.finish(start(d.getTarget(), GIOPMessage.LOCATE_REQUEST, id)),
                                          orb.getLocateRequestTimeout());
            if (m.status == 0)
                throw new OBJECT_NOT_EXIST("Unknown object", 1229127178, COMPLETED_NO);
            if (m.status > 3)
                throw GIOPMessage.readSystemException(m.in);
            if (m.status == 1)
                d.located = true;
            else
                d.setForward(new IOR(orb, m.in));
        }
    }

    /** Starts a request; arguments follow. */
    public OutputStream request(ClientSubcontract d, String op, boolean responseExpected)
    {
        // Locating first means c.ior below is already the forwarded target.
        if (orb.getLocateRequest())
            locate(d);
        Call c = new Call();
        c.target = d;
        c.ior = d.getTarget();
        c.operation = op;
        c.responseExpected = responseExpected;
        c.conn = connect(c.ior.getProfile());
        c.requestId = c.conn.nextRequestId();
        c.contexts = c.conn.requestContexts(c.ior.getProfile());
        // The interceptors get the Call before its contexts are written, so contexts they add to
        // c.contexts reach the wire.
        c.info = orb.getInterceptorManager().sendRequest(c);
        // The flags ulong is non-zero only when a response is expected.
        CDROutputStream out = start(c.ior, GIOPMessage.REQUEST, c.requestId, responseExpected ? 3 << 24 : 0);
        out.setCodeSets(c.conn.outChar, 0);
        out.write_string(op);
        GIOPMessage.writeContexts(out, c.contexts);
        // invoke() must later be given this same stream; otherwise the Call stays here until the
        // stream is collected.
        calls.put(out, c);
        return out;
    }

    /** Sends the request and reads the reply, through the interceptors. */
    public InputStream invoke(OutputStream out) throws ApplicationException, RemarshalException
    {
        Call c = (Call) calls.remove(out);
        if (c == null)
            throw new INTERNAL("Not a request stream", 1229127179, COMPLETED_NO);
        // Without interceptors the reply is read here. Otherwise the RequestInfoImpl runs the call
        // and is given this object.
        return c.info == null ? reply(c, out) : c.info.invoke(this, out);
    }

    /** Sends the request; the reply body, else its exception (RemarshalException: forwarded). */
    public InputStream reply(Call c, OutputStream out) throws ApplicationException, RemarshalException
    {
        // A oneway call passes -1 as the id, and a null message is returned as a null stream.
        GIOPMessage m = c.conn.exchange(c.responseExpected ? c.requestId : -1, GIOPMessage.finish(out),
                                        orb.getRequestTimeout());
        if (m == null)
            return null;
        c.replyContexts = m.contexts;
        // Status 0 is the result and 1 a user exception. For 1, the repository id is read and a
        // fresh stream is built over the same message buffer. Status 2 is a system exception, 3 or
        // 4 a forward, and anything higher an INTERNAL error.
        if (m.status == 0)
            return m.in;
        if (m.status == 1)
            throw new ApplicationException(m.in.read_string(), new GIOPMessage(orb, c.conn, m.buf).in);
        if (m.status == 2)
            throw GIOPMessage.readSystemException(m.in);
        if (m.status > 4)
            throw new INTERNAL("Reply status " + m.status, 1229127181, COMPLETED_MAYBE);
        // The target is updated before the throw, so the caller's remarshal goes to the new IOR.
        c.target.setForward(new IOR(orb, m.in));
        throw new RemarshalException();
    }
}
