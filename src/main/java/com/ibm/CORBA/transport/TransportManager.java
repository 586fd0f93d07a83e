/*
 * Owns the ORB's listening socket and every connection. The accept loop runs on a reader-pool
 * thread and starts a reader for each connection it accepts. Outgoing connections are cached per
 * host:port in access order and pruned when the cache grows. newProfile builds profiles that carry
 * this ORB's code sets and interceptor components. close marks the manager closed and closes the
 * listener, waits for serving threads if asked and for the accept loop, then closes every
 * connection. The instance monitor guards cache, accepted and closed.
 */
package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.*;
import org.omg.IOP.*;

/** The ORB's listener and connections; client ones cached by host:port. */
public class TransportManager
{
    private final com.ibm.CORBA.iiop.ORB orb;
    private Transport transport;
    private volatile ServerSocket listener;
    /**
     * Access-ordered, so iteration starts with the least recently used connection.
     */
    private final Map cache = new LinkedHashMap(16, 0.75f, true);
    private final List accepted = new ArrayList();
    private boolean closed;
    private volatile boolean accepting;
    /**
     * Threads now serving requests; close waits for this set to empty, and ORB.shutdown checks it.
     */
    public final Set serving = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public TransportManager(com.ibm.rmi.ORB orb) { this.orb = (com.ibm.CORBA.iiop.ORB) orb; }

    public void setTransport(Transport t) { transport = t; }

    /** Opens the listener (once); serves what it accepts until close. */
    public synchronized void initTransports()
    {
        // The listener is made once; later calls return at once, which getServerIIOPProfile relies
        // on.
        if (listener != null)
            return;
        try {
            listener = transport.createServerSocket(orb.getLocalHost(), orb.getListenerPort(),
                                                    orb.getSocketQueueDepth());
        } catch (IOException e) {
            throw new INITIALIZE("Cannot listen: " + e, 1229127183, CompletionStatus.COMPLETED_NO);
        }
        orb.getReaderPool().startReader(() -> {
            // close keeps parking while this is true, so the accept loop has stopped before
            // connections are closed.
            accepting = true;
            while (!listener.isClosed()) {
                try {
                    Connection c = new Connection(orb, this, listener.accept());
                    synchronized (this) {
                        // The connection is added under the lock before closed is checked. One
                        // accepted after close began is closed here, while one added earlier is in
                        // the list close copies.
                        accepted.add(c);
                        if (closed)
                            c.close(false);
                        else
                            orb.getReaderPool().startReader(c);
                    }
                } catch (IOException e) {
                    // An accept that fails because the listener was closed ends the loop quietly;
                    // other failures are traced and accepting goes on.
                    if (!listener.isClosed())
                        ORBRas.orbTrcLogger.exception(4104L, this, "accept", e);
                }
            }
            accepting = false;
        });
    }

    /** -1 when not listening. */
    public int getListenerPort() { return listener == null ? -1 : listener.getLocalPort(); }

    /** A keyless profile with this ORB's components (code sets, IOR interceptors'). */
    public Profile newProfile(String host, int port, Policy... policies)
    {
        Profile p = new Profile(host, port);
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        orb.getCodeSetComponentInfo().write(out);
        // The code-sets component is its own encapsulation: the endian octet, then the struct.
        p.addComponent(new TaggedComponent(TAG_CODE_SETS.value, out.toByteArray()));
        orb.getInterceptorManager().establishComponents(p, policies);
        return p;
    }

    public Profile getServerIIOPProfile(Policy... policies)
    {
        initTransports();
        // The port is the real listener port, since initTransports has just opened the listener.
        return newProfile(orb.getLocalHost(), getListenerPort(), policies);
    }

    /** The cached connection; past MaxOpenConnections, idle ones close down to MinOpenConnections. */
    public synchronized Connection getConnection(String host, int port) throws IOException
    {
        Connection c = (Connection) cache.get(host + ":" + port);
        // Once closed, no connection is returned, cached or not.
        if (closed)
            throw new IOException("ORB shut down");
        if (c != null && !c.isClosed())
            return c;
        c = new Connection(orb, this, transport.createSocket(host, port));
        // At the high water mark, idle connections are closed from least to most recently used
        // while the cache is at or above the low mark; the loop walks a copy of the values so the
        // cache may change under it.
        if (cache.size() >= orb.getHighWaterMark())
            for (var o : new ArrayList(cache.values()))
                if (cache.size() >= orb.getLowWaterMark() && !((Connection) o).isBusy())
                    ((Connection) o).close(false);
        // Keying by host:port keeps one connection per address, and a closed one under the key is
        // replaced.
        cache.put(host + ":" + port, c);
        orb.getReaderPool().startReader(c);
        return c;
    }

    public synchronized int getConnectionCount() { return cache.size(); }

    public synchronized void remove(Connection c)
    {
        cache.values().remove(c);
        accepted.remove(c);
    }

    /** Closes the listener and, once no thread is serving a request if waiting, every connection. */
    public void close(boolean wait)
    {
        List all;
        synchronized (this) {
            closed = true;
            all = new ArrayList(cache.values());
            all.addAll(accepted);
            try {
                if (listener != null)
                    listener.close();
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "close", e);
            }
        }
        // Parks 10 ms at a time; it waits for serving threads only when asked, but always waits
        // for the accept loop to stop.
        while (wait && !serving.isEmpty() || accepting)
            java.util.concurrent.locks.LockSupport.parkNanos(10000000);
        // Connections are closed outside the lock from the copied list, so threads calling remove
        // meanwhile do not block on it.
        for (var c : all)
            ((Connection) c).close(true);
    }
}
