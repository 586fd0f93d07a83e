/*
 * Makes plain TCP sockets: the server socket binds to the given host's address with the given
 * backlog, and client sockets turn off Nagle's algorithm.
 */
package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default transport: plain TCP sockets.
 */
public class DefaultTransport implements Transport
{
    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    public ServerSocket createServerSocket(String host, int port, int backlog) throws IOException
    {
        return new ServerSocket(port, backlog, InetAddress.getByName(host));
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        Socket s = new Socket(host, port);
        // TCP_NODELAY sends small messages at once instead of holding them to batch.
        s.setTcpNoDelay(true);
        return s;
    }
}
