package com.ibm.rmi.iiop;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.ibm.CORBA.iiop.CDRInputStream;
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
    /** The peer's partner version and code base reference (from its contexts), or null. */
    public volatile PartnerVersion partner;
    public volatile com.ibm.CORBA.iiop.IOR codeBase;
    /** Code sets of requests sent here (and their replies), and of requests received. */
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
            int c = in.read_ulong(), n = in.read_ulong();
            in.read_ulong_array(new int[n], 0, n);
            int w = in.read_ulong();
            outChar = c == ISO8859_1 || c == UTF8 || c == orb.getCharEncoding() ? c : UTF8;
            outWchar = w == UCS2 ? w : UTF16;
        }
        return true;
    }

    /** Takes in the partner version, code sets and code base contexts of a received message. */
    void received(List ctxs)
    {
        for (Object o : ctxs) {
            ServiceContext c = (ServiceContext) o;
            CDRInputStream in = orb.newInputStream(c.getData(), c.getData().length);
            if (c.getId() == PARTNER) {
                partner = PartnerVersion.read(orb, c.getData());
            } else if (c.getId() == CODE_SETS) {
                in.consumeEndian();
                inChar = in.read_ulong();
                inWchar = in.read_ulong();
            } else if (c.getId() == SENDING_CONTEXT) {
                in.consumeEndian();
                codeBase = new com.ibm.rmi.IOR(orb, in);
            }
        }
    }

    /**
     * Sends a request and waits up to timeout ms (0: no limit) for its reply: NO_RESPONSE on
     * timeout, COMM_FAILURE when the connection fails. A oneway (id -1) only sends.
     */
    public GIOPMessage exchange(int id, byte[] msg, int timeout)
    {
        CompletableFuture f = new CompletableFuture();
        if (id >= 0)
            waiters.put(id, f);
        try {
            if (closed)
                throw new IOException("closed");
            send(msg);
            return id < 0 ? null : (GIOPMessage) (timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get());
        } catch (IOException e) {
            close();
            throw new COMM_FAILURE(e.toString(), 1229127177, CompletionStatus.COMPLETED_NO);
        } catch (TimeoutException e) {
            waiters.remove(id);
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
        int frag = orb.getFragmentSize(), hdr = b[5] >= 2 ? 16 : 12;
        synchronized (sout) {
            if (frag == 0 || b.length <= frag || b[5] == 0) {
                sout.write(b);
            } else {
                byte[] h = b.clone();
                for (int pos = 0, n = frag; pos < b.length; pos += n, n = Math.min(frag - hdr, b.length - pos)) {
                    h[6] = (byte) (b[6] & 1 | (pos + n < b.length ? 2 : 0));
                    h[7] = (byte) (pos == 0 ? b[7] : GIOPMessage.FRAGMENT);
                    ByteBuffer.wrap(h, 8, 4).putInt(pos == 0 ? n - 12 : n + hdr - 12);
                    sout.write(h, 0, pos == 0 ? 12 : hdr);
                    sout.write(b, pos == 0 ? 12 : pos, pos == 0 ? n - 12 : n);
                }
            }
            sout.flush();
        }
    }

    private byte[] read(byte[] h) throws IOException
    {
        sin.readFully(h, 0, 12);
        if (h[0] != 'G' || h[1] != 'I' || h[2] != 'O' || h[3] != 'P')
            throw new IOException("Not a GIOP message");
        byte[] b = new byte[ByteBuffer.wrap(h, 8, 4).order((h[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN
            : ByteOrder.BIG_ENDIAN).getInt()];
        sin.readFully(b);
        return b;
    }

    /** Reads one message, joining its fragments (waiting FragmentTimeout for each). */
    private byte[] readMessage() throws IOException
    {
        byte[] h = new byte[12], fh = new byte[12], body = read(h);
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(h, 0, 12);
        msg.write(body);
        for (boolean more = h[5] > 0 && (h[6] & 2) != 0; more; more = (fh[6] & 2) != 0) {
            sock.setSoTimeout(orb.getFragmentTimeout());
            try {
                body = read(fh);
            } finally {
                sock.setSoTimeout(0);
            }
            if (fh[7] != GIOPMessage.FRAGMENT)
                throw new IOException("Fragment expected");
            msg.write(body, h[5] >= 2 ? 4 : 0, body.length - (h[5] >= 2 ? 4 : 0));
        }
        return msg.toByteArray();
    }

    /** The reader loop. */
    public void run()
    {
        try {
            for (byte[] b = readMessage(); b[7] != GIOPMessage.CLOSE && b[7] != GIOPMessage.ERROR; b = readMessage()) {
                if (b[7] > GIOPMessage.LOCATE_REPLY || b[7] == GIOPMessage.CANCEL)
                    continue;
                GIOPMessage m = new GIOPMessage(orb, this, b);
                boolean request = m.type == GIOPMessage.REQUEST || m.type == GIOPMessage.LOCATE_REQUEST;
                Object f = request ? null : waiters.remove(m.requestId);
                if (request)
                    orb.getThreadPool().startWork(() -> serve(m));
                else if (f != null)
                    ((CompletableFuture) f).complete(m);
            }
        } catch (Exception e) {
            if (!closed)
                ORBRas.orbTrcLogger.exception(4104L, this, "run:1", e);
        }
        close();
    }

    /** Runs a request or locate request through its server subcontract and sends the reply. */
    void serve(GIOPMessage m)
    {
        org.omg.CORBA.portable.OutputStream out;
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(m.key);
        try {
            if (m.type == GIOPMessage.LOCATE_REQUEST) {
                out = GIOPMessage.header(orb, m.major, m.minor, GIOPMessage.LOCATE_REPLY);
                out.write_ulong(m.requestId);
                out.write_ulong(sc != null && sc.locate(m.key) ? 1 : 0);
            } else if (sc == null) {
                throw new OBJECT_NOT_EXIST("No object for " + m.key, 1229126658, CompletionStatus.COMPLETED_NO);
            } else {
                out = orb.getInterceptorManager().dispatch(sc, m);
            }
        } catch (SystemException e) {
            out = m.createSystemExceptionReply(e);
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:1", e);
            out = m.createSystemExceptionReply(new UNKNOWN(e.toString(), 1229127172, CompletionStatus.COMPLETED_MAYBE));
        }
        try {
            if (m.responseExpected)
                send(GIOPMessage.finish(out == null ? m.createReply() : out));
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "serve:2", e);
            close();
        }
    }

    /** Closes the connection (sending CloseConnection when orderly); waiting requests fail. */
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
            sock.close();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close:1", e);
        }
        tm.remove(this);
        for (Object f : waiters.values())
            ((CompletableFuture) f).completeExceptionally(
                new COMM_FAILURE("Connection closed", 1229127173, CompletionStatus.COMPLETED_MAYBE));
    }

    public void close()
    {
        close(false);
    }
}
