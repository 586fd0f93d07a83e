/*
 * Runs submitted work on daemon threads that take Runnables from a shared FIFO list under the
 * pool's monitor. init starts the minimum number of threads. startWork wakes a waiting thread when
 * enough are idle, and otherwise starts a new one. Each thread exits when the pool is closed, or
 * when it has sat idle past the timeout while the pool is above its minimum. threads and idle
 * change only inside synchronized code.
 */
package com.ibm.CORBA.iiop;

import java.util.LinkedList;

/**
 * The default thread pool: keeps ThreadPool.MinimumSize threads, starts up to MaximumSize (more
 * only when IsGrowable), and ends idle threads above the minimum after InactivityTimeout
 * milliseconds (-1: never).
 */
public class DefaultThreadPool implements ThreadPool, Runnable
{
    private final LinkedList work = new LinkedList();
    private int minSize, maxSize, threads, idle;
    private long timeOut;
    private boolean growable, closed;

    public synchronized void init(ORB orb)
    {
        minSize = orb.getThreadPoolMinSize();
        maxSize = orb.getThreadPoolMaxSize();
        timeOut = orb.getThreadPoolTimeOut();
        growable = orb.getThreadPoolIsGrowable();
        while (threads < minSize)
            newThread();
    }

    public synchronized void startWork(Runnable r)
    {
        work.add(r);
        // idle > size-1 means there is an idle thread for every queued item, including this one.
        // Example: 2 idle with 2 items wakes a waiter, while 1 idle with 2 items starts a thread.
        if (idle > work.size() - 1)
            notify();
        else if (threads < maxSize || growable)
            newThread();
    }

    public synchronized int getSize()
    {
        return threads;
    }

    public synchronized void cleanup()
    {
        closed = true;
        work.clear();
        notifyAll();
    }

    private void newThread()
    {
        threads++;
        Thread t = new Thread(this, "ORB thread pool");
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        while (true) {
            Runnable r;
            synchronized (this) {
                while (work.isEmpty()) {
                    // A timeout of 0 ends surplus idle threads at once instead of letting them
                    // wait; closing ends every idle thread.
                    if (closed || (threads > minSize && timeOut == 0)) {
                        threads--;
                        return;
                    }
                    idle++;
                    long start = System.currentTimeMillis();
                    try {
                        // A negative timeout waits without limit, as does 0 for threads at or
                        // below the minimum.
                        wait(timeOut > 0 ? timeOut : 0);
                    } catch (InterruptedException ex) {
                    }
                    idle--;
                    // Only a full timeout with no work ends the thread; an early wake-up or
                    // interrupt loops back to wait again.
                    if (work.isEmpty() && timeOut > 0 && threads > minSize
                        && System.currentTimeMillis() - start >= timeOut) {
                        threads--;
                        return;
                    }
                }
                r = (Runnable) work.removeFirst();
            }
            try {
                // Work runs outside the lock; a RuntimeException is traced and the thread goes on
                // serving.
                r.run();
            } catch (RuntimeException ex) {
                com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, this, "run", ex);
            }
        }
    }
}
