package com.ibm.rmi.iiop;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportManager;
import com.ibm.rmi.util.PartnerVersion;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * A GIOP connection over one socket, carrying requests both ways: a reader thread frames
 * messages (joining fragments), matches replies to waiting requests by id and hands requests
 * to the thread pool; send splits messages larger than the fragment size.
 */
public class Connection implements Runnable
{
    public static final int ISO8859_1 = 0x00010001, UTF8 = 0x05010001, UCS2 = 0x00010100, UTF16 = 0x00010109;
    public static final int CODE_SETS = 1, SENDING_CONTEXT = 6, PARTNER = 1229081874;
    private static final Map streams = Collections.synchronizedMap(new WeakHashMap());

    private final ORB orb;
    private final TransportManager tm;
    private final Socket sock;
    private final DataInputStream sin;
    private final OutputStream sout;
    private final Map waiters = new ConcurrentHashMap();
    private int nextId;
    private volatile boolean closed;
    private boolean negotiated;
    private volatile PartnerVersion partner;
    private volatile com.ibm.CORBA.iiop.IOR codeBase;
    /** Code sets of requests sent on this connection (and their replies), and of requests received. */
    public volatile int outChar = ISO8859_1, outWchar = UTF16, inChar = ISO8859_1, inWchar = UTF16;

    public Connection(ORB orb, TransportManager tm, Socket sock) throws IOException
    {
        this.orb = orb;
        this.tm = tm;
        this.sock = sock;
        sock.setTcpNoDelay(true);
        sin = new DataInputStream(sock.getInputStream());
        sout = new BufferedOutputStream(sock.getOutputStream());
    }

    /** Returns the connection a message body stream was read from, or null. */
    public static Connection of(org.omg.CORBA.portable.InputStream in)
    {
        return (Connection) streams.get(in);
    }

    static void register(org.omg.CORBA.portable.InputStream in, Connection c)
    {
        if (c != null)
            streams.put(in, c);
    }

    public synchronized int nextRequestId()
    {
        return nextId++;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /** True while requests sent here wait for replies. */
    public boolean isBusy()
    {
        return !waiters.isEmpty();
    }

    /** The peer's partner version (from its last request or reply), or null. */
    public PartnerVersion getPartnerVersion()
    {
        return partner;
    }

    /** The peer's code base reference (SendingContextRunTime context), or null. */
    public com.ibm.CORBA.iiop.IOR getCodeBase()
    {
        return codeBase;
    }

    /**
     * On the first request sent, picks the code sets from the target profile's TAG_CODE_SETS
     * component and returns true: that request then carries the first-request contexts.
     */
    public synchronized boolean firstRequest(Profile p)
    {
        if (negotiated)
            return false;
        negotiated = true;
        byte[] d = p.getComponentData(1);
        if (d != null) {
            CDRInputStream in = orb.newInputStream(d, d.length);
            in.consumeEndian();
            int c = in.read_ulong();
            int n = in.read_ulong();
            in.read_ulong_array(new int[n], 0, n);
            int w = in.read_ulong();
            outChar = c == ISO8859_1 || c == UTF8 || c == orb.getCharEncoding() ? c : UTF8;
            outWchar = w == UCS2 ? w : UTF16;
        }
        return true;
    }

    /** Takes in the contexts of a received message. */
    void received(List ctxs)
    {
        for (int i = 0; i < ctxs.size(); i++) {
            ServiceContext c = (ServiceContext) ctxs.get(i);
            if (c.getId() == PARTNER) {
                partner = PartnerVersion.read(orb, c.getData());
                continue;
            }
            if (c.getId() != CODE_SETS && c.getId() != SENDING_CONTEXT)
                continue;
            CDRInputStream in = orb.newInputStream(c.getData(), c.getData().length);
            in.consumeEndian();
            if (c.getId() == CODE_SETS) {
                inChar = in.read_ulong();
                inWchar = in.read_ulong();
            } else {
                codeBase = new com.ibm.rmi.IOR(orb, in);
            }
        }
    }

    /** Registers a wait for the reply to a request id; call before sending the request. */
    public CompletableFuture expect(int id)
    {
        CompletableFuture f = new CompletableFuture();
        waiters.put(Integer.valueOf(id), f);
        if (closed)
            fail();
        return f;
    }

    /** Waits up to timeout ms (0: no limit) for the reply: NO_RESPONSE on timeout. */
    public GIOPMessage await(int id, CompletableFuture f, int timeout)
    {
        try {
            return (GIOPMessage) (timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get());
        } catch (TimeoutException e) {
            waiters.remove(Integer.valueOf(id));
            throw new NO_RESPONSE("No reply in " + timeout + " ms", 1229127170, CompletionStatus.COMPLETED_MAYBE);
        } catch (ExecutionException e) {
            throw (SystemException) e.getCause();
        } catch (InterruptedException e) {
            throw new COMM_FAILURE(e.toString(), 1229127171, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Sends a whole message, in fragments when it exceeds the fragment size (GIOP 1.1+). */
    public void send(byte[] b) throws IOException
    {
        int frag = orb.getFragmentSize(), minor = b[5], hdr = minor >= 2 ? 16 : 12;
        synchronized (sout) {
            if (frag == 0 || b.length <= frag || minor == 0) {
                sout.write(b);
            } else {
                byte[] h = b.clone();
                h[6] |= 2;
                writeMessage(h, 0, frag);
                for (int pos = frag; pos < b.length; ) {
                    int n = Math.min(frag - hdr, b.length - pos);
                    System.arraycopy(b, 0, h, 0, 4);
                    h[6] = (byte) (b[6] & 1 | (pos + n < b.length ? 2 : 0));
                    h[7] = GIOPMessage.FRAGMENT;
                    System.arraycopy(b, 12, h, 12, hdr - 12);
                    sout.write(h, 0, 8);
                    writeSize(n + hdr - 12);
                    sout.write(h, 12, hdr - 12);
                    sout.write(b, pos, n);
                    pos += n;
                }
            }
            sout.flush();
        }
    }

    private void writeMessage(byte[] h, int off, int len) throws IOException
    {
        sout.write(h, off, 8);
        writeSize(len - 12);
        sout.write(h, off + 12, len - 12);
    }

    private void writeSize(int n) throws IOException
    {
        sout.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
    }

    private byte[] read(byte[] h) throws IOException
    {
        sin.readFully(h, 0, 12);
        if (h[0] != 'G' || h[1] != 'I' || h[2] != 'O' || h[3] != 'P')
            throw new IOException("Not a GIOP message");
        boolean le = (h[6] & 1) != 0;
        int size = le ? (h[11] & 255) << 24 | (h[10] & 255) << 16 | (h[9] & 255) << 8 | h[8] & 255
            : (h[8] & 255) << 24 | (h[9] & 255) << 16 | (h[10] & 255) << 8 | h[11] & 255;
        byte[] b = new byte[size];
        sin.readFully(b);
        return b;
    }

    /** Reads one message, joining its fragments (waiting FragmentTimeout for each). */
    private byte[] readMessage() throws IOException
    {
        byte[] h = new byte[12];
        byte[] body = read(h);
        java.io.ByteArrayOutputStream msg = new java.io.ByteArrayOutputStream();
        msg.write(h, 0, 12);
        msg.write(body);
        boolean more = h[5] > 0 && (h[6] & 2) != 0;
        int skip = h[5] >= 2 ? 4 : 0;
        while (more) {
            byte[] fh = new byte[12];
            sock.setSoTimeout(orb.getFragmentTimeout());
            try {
                body = read(fh);
            } finally {
                sock.setSoTimeout(0);
            }
            if (fh[7] != GIOPMessage.FRAGMENT)
                throw new IOException("Fragment expected");
            msg.write(body, skip, body.length - skip);
            more = (fh[6] & 2) != 0;
        }
        byte[] b = msg.toByteArray();
        b[6] &= ~2;
        return b;
    }

    /** The reader loop. */
    public void run()
    {
        try {
            while (!closed) {
                byte[] b = readMessage();
                int type = b[7];
                if (type == GIOPMessage.CLOSE || type == GIOPMessage.ERROR)
                    break;
                if (type > GIOPMessage.LOCATE_REPLY || type == GIOPMessage.CANCEL)
                    continue;
                final GIOPMessage m = new GIOPMessage(orb, this, b);
                if (type == GIOPMessage.REQUEST) {
                    orb.getThreadPool().startWork(new Runnable() {
                        public void run()
                        {
                            serve(m);
                        }
                    });
                } else if (type == GIOPMessage.LOCATE_REQUEST) {
                    ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(m.key);
                    CDROutputStream out = GIOPMessage.header(orb, m.major, m.minor, GIOPMessage.LOCATE_REPLY);
                    out.write_ulong(m.requestId);
                    out.write_ulong(sc != null && sc.locate(m.key) ? 1 : 0);
                    send(GIOPMessage.finish(out));
                } else {
                    CompletableFuture f = (CompletableFuture) waiters.remove(Integer.valueOf(m.requestId));
                    if (f != null)
                        f.complete(m);
                }
            }
        } catch (Exception e) {
            if (!closed)
                ORBRas.orbTrcLogger.exception(4104L, this, "run:1", e);
        }
        close();
    }

    /** Runs a request through its server subcontract and sends the reply. */
    void serve(GIOPMessage m)
    {
        org.omg.CORBA.portable.OutputStream out;
        try {
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(m.key);
            if (sc == null)
                throw new OBJECT_NOT_EXIST("No object for " + m.key, 1229126658, CompletionStatus.COMPLETED_NO);
            // server request interception point: m holds id, operation, key and contexts
            out = sc.dispatch(m.key, m.operation, m.in, m);
        } catch (SystemException e) {
            out = m.createSystemExceptionReply(e);
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:1", e);
            out = m.createSystemExceptionReply(new UNKNOWN(e.toString(), 1229127172, CompletionStatus.COMPLETED_MAYBE));
        }
        if (!m.responseExpected)
            return;
        try {
            send(GIOPMessage.finish(out == null ? m.createReply() : out));
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:2", e);
            close();
        }
    }

    private void fail()
    {
        for (Iterator i = new ArrayList(waiters.values()).iterator(); i.hasNext(); )
            ((CompletableFuture) i.next()).completeExceptionally(
                new COMM_FAILURE("Connection closed", 1229127173, CompletionStatus.COMPLETED_MAYBE));
        waiters.clear();
    }

    /** Closes the connection (sending CloseConnection when asked); waiting requests fail. */
    public void close(boolean orderly)
    {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            if (orderly)
                send(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, GIOPMessage.CLOSE, 0, 0, 0, 0 });
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close:1", e);
        }
        try {
            sock.close();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close:2", e);
        }
        tm.remove(this);
        fail();
    }

    public void close()
    {
        close(false);
    }
}
