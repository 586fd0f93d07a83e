package com.ibm.rmi.iiop;

import java.util.ArrayList;
import java.util.List;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A GIOP 1.0-1.2 message read from a connection: its header fields and a body stream. For an
 * incoming request it is also the ResponseHandler, the place server hooks see the request id,
 * operation, target key and both service context lists. The static methods write messages.
 */
public class GIOPMessage implements ResponseHandler
{
    public static final int REQUEST = 0, REPLY = 1, CANCEL = 2, LOCATE_REQUEST = 3,
        LOCATE_REPLY = 4, CLOSE = 5, ERROR = 6, FRAGMENT = 7;

    public final Connection conn;
    public final byte[] buf;
    public final int major, minor, type;
    public int requestId, status;
    public boolean responseExpected;
    public ObjectKey key;
    public String operation;
    /** Service contexts received (ServiceContext) and those to send in the reply. */
    public List contexts = new ArrayList(), replyContexts = new ArrayList();
    /** The body, positioned after the header. */
    public final CDRInputStream in;
    /** The request's RequestInfo when there are server interceptors. */
    public com.ibm.rmi.pi.RequestInfoImpl info;
    private final ORB orb;

    /** Parses a whole (defragmented) message. */
    public GIOPMessage(ORB orb, Connection conn, byte[] buf)
    {
        this.orb = orb;
        this.conn = conn;
        this.buf = buf;
        major = buf[4];
        minor = buf[5];
        type = buf[7];
        in = orb.newInputStream(buf, buf.length, (buf[6] & 1) != 0, major, minor);
        in.read_octet_array(new byte[12], 0, 12);
        Connection.register(in, conn);
        boolean old = minor < 2;
        if (old && (type == REQUEST || type == REPLY))
            contexts = readContexts(in);
        if (type <= LOCATE_REPLY)
            requestId = in.read_ulong();
        if (type == REQUEST || type == LOCATE_REQUEST) {
            responseExpected = type == LOCATE_REQUEST || in.read_octet() != 0;
            if (type == REQUEST && minor >= 1)
                in.read_octet_array(new byte[3], 0, 3);
            readTarget(old);
            if (type == REQUEST) {
                operation = in.read_string();
                if (old)
                    readOctets(in);
                else
                    contexts = readContexts(in);
            }
        } else if (type == REPLY || type == LOCATE_REPLY) {
            status = in.read_ulong();
            if (!old && type == REPLY)
                contexts = readContexts(in);
        }
        if (!old && in.remaining() > 0)
            in.align(8);
        boolean req = type == REQUEST || type == LOCATE_REQUEST;
        conn.received(contexts);
        in.setCodeSets(req ? conn.inChar : conn.outChar, req ? conn.inWchar : conn.outWchar);
    }

    private void readTarget(boolean old)
    {
        short d = old ? 0 : in.read_short();
        if (d == 0) {
            key = new ObjectKey(readOctets(in));
        } else if (d == 1) {
            in.read_ulong();
            key = Profile.read(orb, readOctets(in)).getObjectKeyObject();
        } else {
            in.read_ulong();
            key = new com.ibm.rmi.IOR(orb, in).getProfile().getObjectKeyObject();
        }
    }

    /** Reads a sequence of octets. */
    public static byte[] readOctets(InputStream in)
    {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    /** Writes a sequence of octets. */
    public static void writeOctets(OutputStream out, byte[] b)
    {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /** Reads a service context list. */
    public static List readContexts(InputStream in)
    {
        List l = new ArrayList();
        for (int n = in.read_ulong(); n > 0; n--)
            l.add(new com.ibm.rmi.ServiceContext(in.read_ulong(), readOctets(in)));
        return l;
    }

    /** Writes a service context list. */
    public static void writeContexts(OutputStream out, List l)
    {
        out.write_ulong(l.size());
        for (Object o : l) {
            out.write_ulong(((ServiceContext) o).getId());
            writeOctets(out, ((ServiceContext) o).getData());
        }
    }

    /** Starts a message: a stream with the 12-byte header (size set by finish). */
    public static CDROutputStream header(ORB orb, int major, int minor, int type)
    {
        CDROutputStream out = orb.newOutputStream();
        out.setGIOPVersion(major, minor);
        out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', (byte) major, (byte) minor, 0, (byte) type, 0, 0, 0, 0 }, 0, 12);
        return out;
    }

    /** Ends a message: its bytes with the size set. */
    public static byte[] finish(OutputStream os)
    {
        byte[] b = ((CDROutputStream) os).toByteArray();
        ((CDROutputStream) os).releaseBuffer();
        java.nio.ByteBuffer.wrap(b, 8, 4).putInt(b.length - 12);
        return b;
    }

    /** Reads a system exception reply body. */
    public static SystemException readSystemException(InputStream in)
    {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus cs = CompletionStatus.from_int(in.read_ulong());
        try {
            return (SystemException) Class.forName("org.omg.CORBA." + id.substring(id.indexOf("CORBA/") + 6, id.lastIndexOf(':')))
                .getConstructor(String.class, int.class, CompletionStatus.class).newInstance(id, minor, cs);
        } catch (Exception ex) {
            return new UNKNOWN(id, minor, cs);
        }
    }

    /** Starts a reply of the status (with the partner version context), after the interceptors. */
    public CDROutputStream createReply(int replyStatus)
    {
        if (replyStatus < 2 && info != null && info.sendReply(replyStatus, null) != null)
            throw new TRANSIENT("Changed by an interceptor", 1229127184, CompletionStatus.COMPLETED_MAYBE);
        CDROutputStream out = header(orb, major, minor, REPLY);
        out.setCodeSets(conn.inChar, conn.inWchar);
        List l = new ArrayList(replyContexts);
        l.add(orb.getPartnerServiceCtx());
        if (minor < 2)
            writeContexts(out, l);
        out.write_ulong(requestId);
        out.write_ulong(replyStatus);
        if (minor >= 2) {
            writeContexts(out, l);
            out.align(8);
        }
        return out;
    }

    public OutputStream createReply()
    {
        return createReply(0);
    }

    public OutputStream createExceptionReply()
    {
        return createReply(1);
    }

    /** The repository id of a system exception. */
    public static String repositoryId(SystemException e)
    {
        Class c = e.getClass();
        while (!c.getName().startsWith("org.omg.CORBA."))
            c = c.getSuperclass();
        return "IDL:omg.org/CORBA/" + c.getSimpleName() + ":1.0";
    }

    /** A SYSTEM_EXCEPTION reply carrying e, or the outcome the interceptors gave instead. */
    public OutputStream createSystemExceptionReply(SystemException e)
    {
        Object o = info == null ? e : info.sendReply(2, e);
        if (o instanceof com.ibm.CORBA.iiop.IOR)
            return createLocationForward((com.ibm.CORBA.iiop.IOR) o);
        e = o instanceof SystemException ? (SystemException) o : e;
        OutputStream out = createReply(2);
        out.write_string(repositoryId(e));
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
        return out;
    }

    /** A LOCATION_FORWARD reply to the IOR, or the system exception the interceptors raise. */
    public OutputStream createLocationForward(com.ibm.CORBA.iiop.IOR ior)
    {
        Object o = info == null ? ior : info.sendReply(3, ior);
        if (o instanceof SystemException)
            throw (SystemException) o;
        OutputStream out = createReply(3);
        ((com.ibm.rmi.IOR) o).write(out);
        return out;
    }
}
