package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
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
    private volatile boolean closed;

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
            ORBRas.orbTrcLogger.exception(4104L, this, "initTransports:1", e);
            throw new INITIALIZE("Cannot listen: " + e, 1229127183, CompletionStatus.COMPLETED_NO);
        }
        final ServerSocket ss = listener;
        orb.getReaderPool().startReader(new Runnable() {
            public void run()
            {
                accept(ss);
            }
        });
    }

    private void accept(ServerSocket ss)
    {
        while (!ss.isClosed()) {
            try {
                Connection c = new Connection(orb, this, ss.accept());
                accepted.add(c);
                orb.getReaderPool().startReader(c);
            } catch (IOException e) {
                if (!ss.isClosed())
                    ORBRas.orbTrcLogger.exception(4104L, this, "accept:1", e);
            }
        }
    }

    /** The listener's port, -1 when it is not open. */
    public synchronized int getListenerPort()
    {
        return listener == null ? -1 : listener.getLocalPort();
    }

    /** A keyless profile of host and port with this ORB's components (code sets). */
    public Profile newProfile(String host, int port)
    {
        Profile p = new Profile(host, port);
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        out.write_ulong(orb.getCharEncoding());
        out.write_ulong(1);
        out.write_ulong(Connection.UTF8);
        out.write_ulong(orb.getWCharEncoding());
        out.write_ulong(1);
        out.write_ulong(Connection.UTF16);
        p.addComponent(new TaggedComponent(TAG_CODE_SETS.value, out.toByteArray()));
        out.releaseBuffer();
        return p;
    }

    /** The listener's profile (key null), opening the listener first if needed. */
    public Profile getServerIIOPProfile()
    {
        initTransports();
        String host = orb.getLocalHost();
        try {
            if (host == null || host.length() == 0)
                host = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getServerIIOPProfile:1", e);
            host = "127.0.0.1";
        }
        return newProfile(host, getListenerPort());
    }

    /** The cached connection to host:port, opened (and its reader started) when needed. */
    public Connection getConnection(String host, int port) throws IOException
    {
        String key = host + ":" + port;
        synchronized (cache) {
            if (closed)
                throw new IOException("ORB shut down");
            Connection c = (Connection) cache.get(key);
            if (c != null && !c.isClosed())
                return c;
            Socket s = transport.createSocket(host, port);
            c = new Connection(orb, this, s);
            if (cache.size() >= orb.getHighWaterMark()) {
                List old = new ArrayList(cache.values());
                for (int i = 0; i < old.size() && cache.size() >= orb.getLowWaterMark(); i++)
                    if (!((Connection) old.get(i)).isBusy())
                        ((Connection) old.get(i)).close();
            }
            cache.put(key, c);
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
        synchronized (this) {
            try {
                if (listener != null)
                    listener.close();
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "close:1", e);
            }
        }
        for (Iterator i = all.iterator(); i.hasNext(); )
            ((Connection) i.next()).close(true);
    }
}
