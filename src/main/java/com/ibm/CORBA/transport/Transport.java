/*
 * Plugin contract that creates the listening socket and the outgoing client sockets for all of the
 * ORB's connections.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of the ORB's connections.
 */
public interface Transport extends Plugin
{
    ServerSocket createServerSocket(String host, int port, int backlog) throws IOException;

    Socket createSocket(String host, int port) throws IOException;
}
