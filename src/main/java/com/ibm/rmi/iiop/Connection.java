/*
 * Runs one GIOP 1.2 socket in both directions. The reader thread in run assembles messages from
 * fragments, hands incoming requests to the ORB's thread pool for serve, and completes the future
 * that exchange registered under a reply's request id. Outgoing messages go through send, which
 * splits them into fragments while holding the output stream's lock. Service contexts seen on
 * incoming messages update the peer's char set, partner version and codebase, which later messages
 * read. Once closed, the socket is shut, the connection leaves the transport manager and every
 * pending request fails.
 */
package com.ibm.rmi.iiop;

import static org.omg.CORBA.CompletionStatus.*;

import java.io.*;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportManager;
import com.ibm.rmi.util.PartnerVersion;

import org.omg.CORBA.*;

/** A GIOP 1.2 connection, requests both ways: its reader hands replies to waiters, requests to the thread pool. */
public class Connection implements Runnable
{
    public static final int ISO8859_1 = 0x00010001, UTF8 = 0x05010001, UTF16 = 0x00010109;
    private static final int CODE_SETS = 1, SENDING_CONTEXT = 6, PARTNER = 1229081874;
    /**
     * Maps each message body stream to the connection it came on; weak keys drop the entry once
     * the stream is unreferenced.
     */
    static final Map streams = Collections.synchronizedMap(new WeakHashMap());

    private final ORB orb;
    private final TransportManager tm;
    private final Socket sock;
    private final DataInputStream sin;
    private final OutputStream sout;
    /**
     * Request id to the future its caller waits on; filled by exchange, emptied by run, a timeout
     * or close.
     */
    private final Map waiters = new ConcurrentHashMap();
    private int nextId;
    private volatile boolean closed;
    /**
     * Set by the first requestContexts call, so the code set choice and SendingContextRunTime
     * happen once per connection.
     */
    private boolean negotiated;
    /** From the peer's contexts. */
    public volatile PartnerVersion partner;
    public volatile IOR codeBase;
    /**
     * The char set the peer announced in CodeSets; incoming requests are read and replies written
     * with it.
     */
    public volatile int inChar = ISO8859_1;
    /** The char set of requests sent here. */
    public volatile int outChar = ISO8859_1;

    public Connection(ORB orb, TransportManager tm, Socket sock) throws IOException
    {
        this.orb = orb;
        this.tm = tm;
        this.sock = sock;
        sock.setTcpNoDelay(true);
        sin = new DataInputStream(sock.getInputStream());
        sout = new BufferedOutputStream(sock.getOutputStream());
    }

    /** The connection a message body stream came on, or null. */
    public static Connection of(org.omg.CORBA.portable.InputStream in) { return (Connection) streams.get(in); }

    public synchronized int nextRequestId() { return nextId++; }
    public boolean isClosed() { return closed; }
    /** True while requests sent here wait for replies. */
    public boolean isBusy() { return !waiters.isEmpty(); }

    /** A request's contexts, with CodeSets (char set from the first profile); the first also gets SendingContextRunTime. */
    public List requestContexts(Profile p)
    {
        List contexts = new ArrayList(List.of(orb.getPartnerServiceCtx(), orb.getStreamFormatVersionCtx()));
        boolean first;
        // The lock lets exactly one caller see first as true, even when requests start on several
        // threads.
        synchronized (this) {
            first = !negotiated;
            negotiated = true;
            for (var t : p.getComponents())
                if (first && t.tag == org.omg.IOP.TAG_CODE_SETS.value) {
                    CDRInputStream in = orb.newInputStream(t.component_data, t.component_data.length);
                    in.consumeEndian();
                    int c = in.read_ulong();
                    // The first ulong after the endian octet is the server's native char set, kept
                    // if it is ISO-8859-1, UTF-8 or the ORB's own, otherwise UTF-8.
                    outChar = c == ISO8859_1 || c == UTF8 || c == orb.getCharEncoding() ? c : UTF8;
                }
        }
        // a big endian encapsulation: endian octet, padding, char and wchar code sets
        contexts.add(new com.ibm.rmi.ServiceContext(CODE_SETS, ByteBuffer.allocate(12).putInt(4, outChar).putInt(8, UTF16).array()));
        try {
            // The peer's partner version is used when known, else the ORB's own; a failure is only
            // logged, so the request still goes out.
            if (first && orb.getCbSupported())
                contexts.add(new com.ibm.rmi.ServiceContext(SENDING_CONTEXT, ((com.ibm.rmi.IOR) orb.getServantIOR(partner != null
                    ? partner : new PartnerVersion(orb.getPartnerExtended(), orb.getPartnerVersion()))).toBytes(orb)));
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "requestContexts", e);
        }
        return contexts;
    }

    void received(int id, byte[] data)
    {
        // The partner context is not an encapsulation and is parsed whole.
        if (id == PARTNER) {
            partner = PartnerVersion.read(orb, data);
            return;
        }
        CDRInputStream in = orb.newInputStream(data, data.length);
        // Other contexts start with an endian octet; empty data has none to skip.
        if (data.length > 0)
            in.consumeEndian();
        if (id == CODE_SETS)
            inChar = in.read_ulong();
        else if (id == SENDING_CONTEXT)
            codeBase = new com.ibm.rmi.IOR(orb, in);
    }

    /** Sends a request, waits up to timeout ms (0: no limit) for reply id (-1: none). */
    public GIOPMessage exchange(int id, byte[] msg, int timeout)
    {
        // Registering before sending means a reply that arrives before get is still delivered.
        CompletableFuture f = new CompletableFuture();
        if (id >= 0)
            waiters.put(id, f);
        try {
            send(msg);
            // A negative id is a oneway send and returns null; timeout 0 waits Long.MAX_VALUE ms.
            return id < 0 ? null : (GIOPMessage) f.get(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            // Closing on a write failure also fails every other waiting request.
            close(false);
            throw new COMM_FAILURE(e.toString(), 1229127177, COMPLETED_NO);
        } catch (TimeoutException e) {
            // Without its waiter, a reply arriving later is dropped by run.
            waiters.remove(id);
            throw new NO_RESPONSE("No reply in " + timeout + " ms", 1229127170, COMPLETED_MAYBE);
        } catch (ExecutionException | InterruptedException e) {
            // The COMM_FAILURE from close is rethrown unchanged; an interrupt has no cause and is
            // wrapped.
            throw e.getCause() instanceof SystemException x ? x
                : new COMM_FAILURE(e.toString(), 1229127171, COMPLETED_MAYBE);
        }
    }

    /** Sends a message, in fragments past the fragment size. */
    void send(byte[] b) throws IOException
    {
        int frag = orb.getFragmentSize(), n = frag == 0 ? b.length : Math.min(frag, b.length);
        // The 12-byte header plus the first 4 body bytes, which in a GIOP 1.2 Request or Reply are
        // the request id each later fragment repeats.
        byte[] h = Arrays.copyOf(b, 16);
        synchronized (sout) {
            // Fragment size 1024, 2000-byte message: the first fragment is 1024 bytes with size
            // 1012 and more-fragments set; the second is a 16-byte header plus 976 bytes, size
            // 980, no more-fragments. With size 0 the first pass takes the whole message.
            for (int pos = 0; pos < b.length; pos += n, n = Math.min(frag - 16, b.length - pos)) {
                // Bit 0 keeps the byte order; bit 1 says more fragments follow.
                h[6] = (byte) (b[6] & 1 | (pos + n < b.length ? 2 : 0));
                h[7] = pos == 0 ? b[7] : GIOPMessage.FRAGMENT;
                ByteBuffer.wrap(h, 8, 4).putInt(pos == 0 ? n - 12 : n + 4);
                sout.write(h, 0, pos == 0 ? 12 : 16);
                sout.write(b, pos == 0 ? 12 : pos, pos == 0 ? n - 12 : n);
            }
            sout.flush();
        }
    }

    /** Reads a message, joining fragments (each waited for FragmentTimeout). */
    private byte[] readMessage() throws IOException
    {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] h = new byte[12];
        for (boolean first = true; first || (h[6] & 2) != 0; first = false) {
            // The wait for a new message has no limit; each later fragment must arrive within the
            // ORB's fragment timeout.
            sock.setSoTimeout(first ? 0 : orb.getFragmentTimeout());
            sin.readFully(h);
            if (!new String(h, 0, 6, "ISO8859_1").equals("GIOP\1\2") || !first && h[7] != GIOPMessage.FRAGMENT)
                throw new IOException("Not a GIOP 1.2 message or fragment");
            int n = ByteBuffer.wrap(h, 8, 4).getInt();
            // The size is little-endian when flag bit 0 is set.
            byte[] b = new byte[(h[6] & 1) != 0 ? Integer.reverseBytes(n) : n];
            sin.readFully(b);
            if (first)
                msg.write(h);
            // A fragment's first 4 bytes, its request id, are dropped so the bodies join; the loop
            // runs while the last header set the more-fragments bit.
            msg.write(b, first ? 0 : 4, b.length - (first ? 0 : 4));
        }
        return msg.toByteArray();
    }

    public void run()
    {
        try {
            // Any type of CLOSE or above ends reading, and the connection closes; cancels are
            // ignored.
            for (byte[] b; (b = readMessage())[7] < GIOPMessage.CLOSE;) {
                if (b[7] == GIOPMessage.CANCEL)
                    continue;
                GIOPMessage m = new GIOPMessage(orb, this, b);
                // Requests run on pool threads so this thread keeps reading; each serving thread
                // sits in tm.serving meanwhile.
                if (m.request)
                    orb.getThreadPool().startWork(() -> {
                        tm.serving.add(Thread.currentThread());
                        try {
                            serve(m);
                        } finally {
                            tm.serving.remove(Thread.currentThread());
                        }
                    });
                else if (waiters.remove(m.requestId) instanceof CompletableFuture f)
                    f.complete(m);
            }
        } catch (Exception e) {
            // Errors after close, such as the socket closing under a read, are expected and not
            // logged.
            if (!closed)
                ORBRas.orbTrcLogger.exception(4104L, this, "run:1", e);
        }
        close(false);
    }

    void serve(GIOPMessage m)
    {
        org.omg.CORBA.portable.OutputStream out;
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(m.key);
        try {
            // A LocateRequest gets status 1 when the subcontract locates the key, otherwise 0, and
            // bypasses the interceptors.
            if (m.type == GIOPMessage.LOCATE_REQUEST)
                out = GIOPMessage.header(orb, GIOPMessage.LOCATE_REPLY, m.requestId,
                                         sc != null && sc.locate(m.key) ? 1 : 0);
            else if (sc == null)
                throw new OBJECT_NOT_EXIST("No object for " + m.key, 1229126658, COMPLETED_NO);
            else
                out = orb.getInterceptorManager().dispatch(sc, m);
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:1", e);
            // A failure that is not a SystemException is wrapped as UNKNOWN.
            out = m.createSystemExceptionReply(e instanceof SystemException s ? s
                : new UNKNOWN(e.toString(), 1229127172, COMPLETED_MAYBE));
        }
        try {
            // Oneway requests get no reply even on failure; a null result from dispatch sends an
            // empty normal reply.
            if (m.responseExpected)
                send(GIOPMessage.finish(out == null ? m.createReply() : out));
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:2", e);
            close(false);
        }
    }

    /** Closes (orderly: sending CloseConnection); waiting requests fail. */
    public void close(boolean orderly)
    {
        synchronized (this) {
            // Only the first caller gets past here, so the close message and the failing of
            // waiters happen once.
            if (closed)
                return;
            closed = true;
        }
        try {
            if (orderly)
                send(GIOPMessage.finish(GIOPMessage.header(orb, GIOPMessage.CLOSE)));
            sock.close();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close:1", e);
        }
        tm.remove(this);
        for (var f : waiters.values())
            ((CompletableFuture) f).completeExceptionally(
                new COMM_FAILURE("Connection closed", 1229127173, COMPLETED_MAYBE));
    }
}
