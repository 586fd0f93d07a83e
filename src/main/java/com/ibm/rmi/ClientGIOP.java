package com.ibm.rmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessage;
import com.ibm.rmi.util.PartnerVersion;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client side of GIOP 1.2: request and locate request messages, the reply wait with the
 * request timeouts, connection retries, LOCATION_FORWARD and the addressing disposition.
 */
public class ClientGIOP
{
    /** An outgoing request: where client hooks see the id, target, operation and contexts. */
    public static class Call
    {
        public ClientSubcontract target;
        public com.ibm.CORBA.iiop.IOR ior;
        public Connection conn;
        public int requestId;
        public String operation;
        public boolean responseExpected;
        public List contexts = new ArrayList(), replyContexts = new ArrayList();
        public com.ibm.rmi.pi.RequestInfoImpl info;
    }

    private final com.ibm.rmi.iiop.ORB orb;
    private final Map calls = Collections.synchronizedMap(new WeakHashMap());

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /** Returns the Call a request stream (from request) belongs to. */
    public Call getCall(OutputStream out)
    {
        return (Call) calls.get(out);
    }

    /** Opens (or reuses) the connection to the profile, retrying as configured. */
    public Connection connect(Profile p)
    {
        if (p.getPort() == 0) {
            if (p.getConnection() == null || p.getConnection().isClosed())
                throw new COMM_FAILURE("No connection for callback " + p, 1229127174, CompletionStatus.COMPLETED_NO);
            return p.getConnection();
        }
        for (int i = 0; ; i++) {
            try {
                if (i > 0)
                    Thread.sleep(orb.getRequestRetriesDelay());
                return orb.getTransportManager().getConnection(p.getHost(), p.getPort());
            } catch (IOException | InterruptedException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:1", e);
                if (i >= orb.getRequestRetriesCount())
                    throw new COMM_FAILURE(e.toString(), 1229127175, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    private CDROutputStream start(int type, int id, int flags, com.ibm.CORBA.iiop.IOR ior)
    {
        CDROutputStream out = GIOPMessage.header(orb, 1, 2, type);
        out.write_ulong(id);
        if (type == GIOPMessage.REQUEST)
            out.write_ulong(flags << 24);
        int d = orb.getAddressingDisposition();
        out.write_short((short) d);
        if (d == 2) {
            out.write_ulong(0);
            ((IOR) ior).write(out);
        } else {
            if (d == 1)
                out.write_ulong(org.omg.IOP.TAG_INTERNET_IOP.value);
            GIOPMessage.writeOctets(out, d == 1 ? ior.getProfile().toBytes(orb) : ior.getProfile().getObjectKeyObject().getBytes());
        }
        return out;
    }

    /** Sends LocateRequests until the target is here (forwards are followed). */
    public void locate(ClientSubcontract d)
    {
        while (true) {
            Connection conn = connect(d.getTarget().getProfile());
            int id = conn.nextRequestId();
            GIOPMessage m = conn.exchange(id, GIOPMessage.finish(start(GIOPMessage.LOCATE_REQUEST, id, 0, d.getTarget())),
                                          orb.getLocateRequestTimeout());
            if (m.status == 1) {
                d.setLocated();
                return;
            }
            if (m.status == 0)
                throw new OBJECT_NOT_EXIST("Unknown object", 1229127178, CompletionStatus.COMPLETED_NO);
            if (m.status > 3)
                throw GIOPMessage.readSystemException(m.in);
            d.setForward(new IOR(orb, m.in));
        }
    }

    /** Starts a request: the returned stream has the header written; arguments follow. */
    public OutputStream request(ClientSubcontract d, String op, boolean responseExpected)
    {
        if (orb.getLocateRequest() && !d.isLocated())
            locate(d);
        Call c = new Call();
        c.target = d;
        c.ior = d.getTarget();
        c.operation = op;
        c.responseExpected = responseExpected;
        c.conn = connect(c.ior.getProfile());
        c.requestId = c.conn.nextRequestId();
        c.contexts.add(orb.getPartnerServiceCtx());
        c.contexts.add(orb.getStreamFormatVersionCtx());
        if (c.conn.firstRequest(c.ior.getProfile())) {
            CDROutputStream cs = orb.newOutputStream();
            cs.putEndian();
            cs.write_ulong(c.conn.outChar);
            cs.write_ulong(c.conn.outWchar);
            c.contexts.add(new ServiceContext(Connection.CODE_SETS, cs.toByteArray()));
            try {
                if (orb.getCbSupported()) {
                    PartnerVersion pv = c.conn.partner;
                    cs = orb.newOutputStream();
                    cs.putEndian();
                    ((IOR) orb.getServantIOR(pv != null ? pv
                        : new PartnerVersion(orb.getPartnerExtended(), orb.getPartnerVersion()))).write(cs);
                    c.contexts.add(new ServiceContext(Connection.SENDING_CONTEXT, cs.toByteArray()));
                }
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "request:1", e);
            }
        }
        c.info = orb.getInterceptorManager().sendRequest(c);
        CDROutputStream out = start(GIOPMessage.REQUEST, c.requestId, responseExpected ? 3 : 0, c.ior);
        out.setCodeSets(c.conn.outChar, c.conn.outWchar);
        out.write_string(op);
        GIOPMessage.writeContexts(out, c.contexts);
        out.align(8);
        calls.put(out, c);
        return out;
    }

    /** Sends the request and reads the reply, through the client interceptors. */
    public InputStream invoke(OutputStream out) throws ApplicationException, RemarshalException
    {
        Call c = (Call) calls.remove(out);
        if (c == null)
            throw new INTERNAL("Not a request stream", 1229127179, CompletionStatus.COMPLETED_NO);
        return c.info == null ? reply(c, out) : c.info.invoke(this, out);
    }

    /**
     * Sends the request and reads the reply: the reply body, or ApplicationException for a
     * user exception, the system exception, or RemarshalException after a forward.
     */
    public InputStream reply(Call c, OutputStream out) throws ApplicationException, RemarshalException
    {
        GIOPMessage m = c.conn.exchange(c.responseExpected ? c.requestId : -1, GIOPMessage.finish(out),
                                        orb.getRequestTimeout());
        if (m == null)
            return null;
        c.replyContexts = m.contexts;
        if (m.status == 0)
            return m.in;
        if (m.status == 1)
            throw new ApplicationException(m.in.read_string(), new GIOPMessage(orb, c.conn, m.buf).in);
        if (m.status == 2)
            throw GIOPMessage.readSystemException(m.in);
        if (m.status > 4)
            throw new INTERNAL("Reply status " + m.status, 1229127181, CompletionStatus.COMPLETED_MAYBE);
        c.target.setForward(new IOR(orb, m.in));
        throw new RemarshalException();
    }
}
