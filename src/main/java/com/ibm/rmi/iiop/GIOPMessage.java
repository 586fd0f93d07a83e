/*
 * Parses one received GIOP 1.2 message and, for an incoming request, builds its reply. The
 * constructor reads header fields, target key, operation and service contexts, passing each
 * context to the connection, then leaves the input stream at the body with the right char set. The
 * static methods write outgoing messages in order: header starts a stream, writeContexts adds
 * contexts, and finish fills in the size. Reply builders consult the request's interceptors first,
 * which may demand another outcome.
 */
package com.ibm.rmi.iiop;

import java.util.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.*;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** A GIOP 1.2 message read, and an incoming request's ResponseHandler; static methods write messages. */
public class GIOPMessage extends com.ibm.rmi.ClientGIOP.Call implements ResponseHandler
{
    public static final int REQUEST = 0, REPLY = 1, CANCEL = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4,
        CLOSE = 5, FRAGMENT = 7;

    public final byte[] buf;
    final int type;
    final boolean request;
    public int status;
    public ObjectKey key;
    public final CDRInputStream in;
    private final ORB orb;

    /** Parses a Request, Reply, LocateRequest or LocateReply. */
    public GIOPMessage(ORB orb, Connection conn, byte[] buf)
    {
        this.orb = orb;
        this.conn = conn;
        this.buf = buf;
        type = buf[7];
        request = type == REQUEST || type == LOCATE_REQUEST;
        in = orb.newInputStream(buf, buf.length, (buf[6] & 1) != 0);
        // Skipping the header by reading it keeps body alignment measured from the message start.
        in.read_octet_array(new byte[12], 0, 12);
        Connection.streams.put(in, conn);
        requestId = in.read_ulong();
        if (request) {
            // flags, reserved
            responseExpected = type == LOCATE_REQUEST || in.read_ulong() != 0;
            short d = in.read_short();
            // Addressing 0 is a bare key; 1 and 2 begin with a ulong that is skipped, then carry a
            // profile or a whole IOR from which the key is taken.
            if (d > 0)
                in.read_ulong();
            key = d == 0 ? new ObjectKey(OctetSeqHelper.read(in)) : d == 1
                ? Profile.read(orb, OctetSeqHelper.read(in)).getObjectKeyObject()
                : new com.ibm.rmi.IOR(orb, in).getProfile().getObjectKeyObject();
            if (type == REQUEST)
                operation = in.read_string();
        } else {
            status = in.read_ulong();
        }
        // Only Request and Reply carry contexts; each reaches the connection before the body, so a
        // CodeSets context governs this same message.
        if (type <= REPLY) {
            for (int n = in.read_ulong(); n > 0; n--) {
                int id = in.read_ulong();
                byte[] data = OctetSeqHelper.read(in);
                contexts.add(new com.ibm.rmi.ServiceContext(id, data));
                conn.received(id, data);
            }
            // The GIOP 1.2 body starts on an 8-byte boundary.
            in.align(8);
        }
        // Requests use the peer's char set, replies the one chosen for our requests.
        in.setCodeSets(request ? conn.inChar : conn.outChar, 0);
    }

    /** Starts a message: header (size set by finish), ulongs. */
    public static CDROutputStream header(ORB orb, int type, int... ulongs)
    {
        CDROutputStream out = orb.newOutputStream();
        // Flags 0 mean big-endian; the four zero bytes are the size that finish fills in.
        out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, (byte) type, 0, 0, 0, 0 }, 0, 12);
        for (int u : ulongs)
            out.write_ulong(u);
        return out;
    }

    /** Writes service contexts; aligns the body on 8. */
    public static void writeContexts(OutputStream out, List l)
    {
        out.write_ulong(l.size());
        for (var o : l) {
            out.write_ulong(((ServiceContext) o).getId());
            OctetSeqHelper.write(out, ((ServiceContext) o).getData());
        }
        ((CDROutputStream) out).align(8);
    }

    public static byte[] finish(OutputStream os)
    {
        byte[] b = ((CDROutputStream) os).toByteArray();
        ((CDROutputStream) os).releaseBuffer();
        // The size excludes the header: a 40-byte message gets 28. The stream's buffer is already
        // released, so it must not be written again.
        java.nio.ByteBuffer.wrap(b, 8, 4).putInt(b.length - 12);
        return b;
    }

    /** A system exception body: repository id, minor code, completion status. */
    public static void writeSystemException(OutputStream out, SystemException e)
    {
        out.write_string(repositoryId(e));
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    public static SystemException readSystemException(InputStream in)
    {
        String id = in.read_string();
        SystemException e;
        try {
            // The name lies between the 18-character prefix and the last colon, so
            // "IDL:omg.org/CORBA/BAD_PARAM:1.0" builds BAD_PARAM with the id as message; any
            // failure yields UNKNOWN.
            e = (SystemException) Class.forName("org.omg.CORBA." + id.substring(18, id.lastIndexOf(':')))
                .getConstructor(String.class).newInstance(id);
        } catch (Exception x) {
            e = new UNKNOWN(id);
        }
        e.minor = in.read_ulong();
        e.completed = CompletionStatus.from_int(in.read_ulong());
        return e;
    }

    public static String repositoryId(SystemException e)
    {
        Class c = e.getClass();
        // A subclass of TRANSIENT thus gets "IDL:omg.org/CORBA/TRANSIENT:1.0".
        while (!c.getName().startsWith("org.omg.CORBA."))
            c = c.getSuperclass();
        return "IDL:omg.org/CORBA/" + c.getSimpleName() + ":1.0";
    }

    /** Starts a reply, after the interceptors. */
    private CDROutputStream createReply(int replyStatus)
    {
        // For normal and user exception replies, any result from the interceptors means they
        // changed the outcome, and TRANSIENT is thrown instead.
        if (replyStatus < 2 && info != null && info.sendReply(replyStatus, null) != null)
            throw new TRANSIENT("Changed by an interceptor", 1229127184, CompletionStatus.COMPLETED_MAYBE);
        CDROutputStream out = header(orb, REPLY, requestId, replyStatus);
        out.setCodeSets(conn.inChar, 0);
        List l = new ArrayList(replyContexts);
        l.add(orb.getPartnerServiceCtx());
        writeContexts(out, l);
        return out;
    }

    public OutputStream createReply() { return createReply(0); }
    public OutputStream createExceptionReply() { return createReply(1); }

    /** A SYSTEM_EXCEPTION reply, or the interceptors' outcome. */
    public OutputStream createSystemExceptionReply(SystemException e)
    {
        // An IOR from the interceptors turns the reply into a forward; another system exception
        // replaces e.
        var o = info == null ? e : info.sendReply(2, e);
        if (o instanceof IOR f)
            return createLocationForward(f);
        if (o instanceof SystemException x)
            e = x;
        OutputStream out = createReply(2);
        writeSystemException(out, e);
        return out;
    }

    /** A LOCATION_FORWARD reply, or the interceptors' system exception. */
    public OutputStream createLocationForward(IOR ior)
    {
        var o = info == null ? ior : info.sendReply(3, ior);
        // The interceptors may replace the forward with a system exception, which is thrown.
        if (o instanceof SystemException x)
            throw x;
        OutputStream out = createReply(3);
        ((com.ibm.rmi.IOR) o).write(out);
        return out;
    }
}
