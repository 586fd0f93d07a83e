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
        switch (type) {
        case REQUEST:
            if (old) {
                contexts = readContexts(in);
                requestId = in.read_ulong();
                responseExpected = in.read_boolean();
                if (minor == 1)
                    in.read_octet_array(new byte[3], 0, 3);
                key = new ObjectKey(readOctets(in));
                operation = in.read_string();
                readOctets(in);
            } else {
                requestId = in.read_ulong();
                responseExpected = in.read_octet() != 0;
                in.read_octet_array(new byte[3], 0, 3);
                readTarget();
                operation = in.read_string();
                contexts = readContexts(in);
            }
            break;
        case REPLY:
            if (old)
                contexts = readContexts(in);
            requestId = in.read_ulong();
            status = in.read_ulong();
            if (!old)
                contexts = readContexts(in);
            break;
        case LOCATE_REQUEST:
            requestId = in.read_ulong();
            if (old)
                key = new ObjectKey(readOctets(in));
            else
                readTarget();
            break;
        case LOCATE_REPLY:
            requestId = in.read_ulong();
            status = in.read_ulong();
            break;
        case CANCEL:
            requestId = in.read_ulong();
            break;
        default:
        }
        if (!old && in.remaining() > 0)
            in.align(8);
        boolean isRequest = type == REQUEST || type == LOCATE_REQUEST;
        if (conn != null) {
            conn.received(contexts);
            in.setCodeSets(isRequest ? conn.inChar : conn.outChar, isRequest ? conn.inWchar : conn.outWchar);
        }
    }

    private void readTarget()
    {
        short d = in.read_short();
        if (d == 0)
            key = new ObjectKey(readOctets(in));
        else if (d == 1) {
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

    /** Reads a service context list. */
    public static List readContexts(InputStream in)
    {
        List l = new ArrayList();
        for (int n = in.read_ulong(); n > 0; n--) {
            int id = in.read_ulong();
            l.add(new com.ibm.rmi.ServiceContext(id, readOctets(in)));
        }
        return l;
    }

    /** Writes a service context list. */
    public static void writeContexts(OutputStream out, List l)
    {
        out.write_ulong(l.size());
        for (int i = 0; i < l.size(); i++) {
            ServiceContext c = (ServiceContext) l.get(i);
            out.write_ulong(c.getId());
            out.write_ulong(c.getData().length);
            out.write_octet_array(c.getData(), 0, c.getData().length);
        }
    }

    /** Starts a message: a stream with the 12-byte header (size patched by finish). */
    public static CDROutputStream header(ORB orb, int major, int minor, int type)
    {
        CDROutputStream out = orb.newOutputStream();
        if (minor != 2)
            out.setGIOPVersion(major, minor);
        out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', (byte) major, (byte) minor, 0, (byte) type }, 0, 8);
        out.write_ulong(0);
        return out;
    }

    /** Ends a message: its bytes with the size set. */
    public static byte[] finish(OutputStream os)
    {
        CDROutputStream out = (CDROutputStream) os;
        byte[] b = out.toByteArray();
        out.releaseBuffer();
        int size = b.length - 12;
        for (int i = 0; i < 4; i++)
            b[8 + i] = (byte) (size >> (24 - 8 * i));
        return b;
    }

    /** Writes a system exception reply body. */
    public static void writeSystemException(OutputStream out, SystemException e)
    {
        Class c = e.getClass();
        while (!c.getName().startsWith("org.omg.CORBA."))
            c = c.getSuperclass();
        out.write_string("IDL:omg.org/CORBA/" + c.getName().substring(14) + ":1.0");
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    /** Reads a system exception reply body. */
    public static SystemException readSystemException(InputStream in)
    {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus cs = CompletionStatus.from_int(in.read_ulong());
        try {
            String name = id.substring(id.indexOf('/') + 1, id.lastIndexOf(':')).replace('/', '.');
            return (SystemException) Class.forName("org.omg." + name)
                .getConstructor(String.class, int.class, CompletionStatus.class).newInstance(id, minor, cs);
        } catch (Exception ex) {
            return new UNKNOWN(id, minor, cs);
        }
    }

    /** Starts a reply of the status to this request (the partner version context goes in it). */
    public CDROutputStream createReply(int replyStatus)
    {
        CDROutputStream out = header(orb, major, minor, REPLY);
        out.setCodeSets(conn.inChar, conn.inWchar);
        List l = new ArrayList(replyContexts);
        l.add(orb.getPartnerServiceCtx());
        if (minor < 2)
            writeContexts(out, l);
        out.write_ulong(requestId);
        out.write_ulong(replyStatus);
        if (minor >= 2)
            writeContexts(out, l);
        if (minor >= 2)
            out.align(8);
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

    /** A SYSTEM_EXCEPTION reply carrying e. */
    public OutputStream createSystemExceptionReply(SystemException e)
    {
        OutputStream out = createReply(2);
        writeSystemException(out, e);
        return out;
    }

    /** A LOCATION_FORWARD reply to the IOR. */
    public OutputStream createLocationForward(com.ibm.CORBA.iiop.IOR ior)
    {
        OutputStream out = createReply(3);
        ((com.ibm.rmi.IOR) ior).write(out);
        return out;
    }
}
