/*
 * Hands out fixed-size byte buffers from a free stack under the pool's lock, allocating a new
 * buffer when the stack is empty.
 */
package com.ibm.rmi.iiop;

import java.util.ArrayDeque;

/** A pool of byte buffers of one size, keeping at most a given number of free ones. */
public class BufferPool
{
    private int bufferSize, max;
    private ArrayDeque<byte[]> free = new ArrayDeque<>();

    public BufferPool(String name, int bufferSize, int max)
    {
        this.bufferSize = bufferSize;
        this.max = max;
    }

    public synchronized byte[] get()
    {
        return free.isEmpty() ? new byte[bufferSize] : free.pop();
    }

    /** Gives a buffer back, kept while fewer than the maximum are free. */
    public synchronized void release(byte[] buf)
    {
        // Buffers of another size are dropped, and reused buffers are not cleared, so callers must
        // not rely on zeroed contents.
        if (buf.length == bufferSize && free.size() < max)
            free.push(buf);
    }
}
