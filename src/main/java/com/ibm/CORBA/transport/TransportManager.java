package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;

/**
 * Owns the ORB's listener and connections: opens the listener (ListenerPort, LocalHost,
 * ServerSocketQueueDepth), accepts connections, caches client connections by host:port
 * (closing idle ones down to MinOpenConnections past MaxOpenConnections) and closes all.
 */
public class TransportManager
{
    private final com.ibm.CORBA.iiop.ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private final Map cache = new LinkedHashMap(16, 0.75f, true);
    private final List accepted = new Vector();
    private boolean closed;

    public TransportManager(com.ibm.rmi.ORB orb)
    {
        this.orb = (com.ibm.CORBA.iiop.ORB) orb;
    }

    public void setTransport(Transport t)
    {
        transport = t;
    }

    public Transport getTransport()
    {
        return transport;
    }

    /** Opens the listener (once) and starts accepting connections. */
    public synchronized void initTransports()
    {
        if (listener != null)
            return;
        try {
            listener = transport.createServerSocket(orb.getLocalHost(), orb.getListenerPort(), orb.getSocketQueueDepth());
        } catch (IOException e) {
            throw new INITIALIZE("Cannot listen: " + e, 1229127183, CompletionStatus.COMPLETED_NO);
        }
        ServerSocket ss = listener;
        orb.getReaderPool().startReader(() -> {
            while (!ss.isClosed()) {
                try {
                    Connection c = new Connection(orb, this, ss.accept());
                    accepted.add(c);
                    orb.getReaderPool().startReader(c);
                } catch (IOException e) {
                    if (!ss.isClosed())
                        ORBRas.orbTrcLogger.exception(4104L, this, "accept", e);
                }
            }
        });
    }

    /** The listener's port, -1 when it is not open. */
    public synchronized int getListenerPort()
    {
        return listener == null ? -1 : listener.getLocalPort();
    }

    /** A keyless profile of host and port with this ORB's components (code sets, IOR interceptors'). */
    public Profile newProfile(String host, int port)
    {
        Profile p = new Profile(host, port);
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        orb.getCodeSetComponentInfo().write(out);
        p.addComponent(new TaggedComponent(TAG_CODE_SETS.value, out.toByteArray()));
        orb.getInterceptorManager().establishComponents(p);
        return p;
    }

    /** The listener's profile (key null), opening the listener first if needed. */
    public Profile getServerIIOPProfile()
    {
        initTransports();
        String host = orb.getLocalHost();
        return newProfile(host == null || host.isEmpty() ? listener.getInetAddress().getHostAddress() : host,
                          getListenerPort());
    }

    /** The cached connection to host:port, opened (and its reader started) when needed. */
    public Connection getConnection(String host, int port) throws IOException
    {
        synchronized (cache) {
            Connection c = (Connection) cache.get(host + ":" + port);
            if (closed)
                throw new IOException("ORB shut down");
            if (c != null && !c.isClosed())
                return c;
            c = new Connection(orb, this, transport.createSocket(host, port));
            List old = new ArrayList(cache.values());
            boolean trim = old.size() >= orb.getHighWaterMark();
            for (int i = 0; trim && i < old.size() && cache.size() >= orb.getLowWaterMark(); i++)
                if (!((Connection) old.get(i)).isBusy())
                    ((Connection) old.get(i)).close();
            cache.put(host + ":" + port, c);
            orb.getReaderPool().startReader(c);
            return c;
        }
    }

    /** The number of cached client connections. */
    public int getConnectionCount()
    {
        synchronized (cache) {
            return cache.size();
        }
    }

    /** Forgets a closed connection. */
    public void remove(Connection c)
    {
        synchronized (cache) {
            cache.values().remove(c);
        }
        accepted.remove(c);
    }

    /** Closes the listener and every connection (shutdown). */
    public void close()
    {
        List all;
        synchronized (cache) {
            closed = true;
            all = new ArrayList(cache.values());
        }
        all.addAll(accepted);
        try {
            synchronized (this) {
                if (listener != null)
                    listener.close();
            }
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "close", e);
        }
        for (Object c : all)
            ((Connection) c).close(true);
    }
}
