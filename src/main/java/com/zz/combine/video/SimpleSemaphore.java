/*
 * Counting semaphore that keeps its permits in an atomic integer changed by compare-and-set loops.
 * Acquire takes n permits at once or blocks on this object's monitor; release adds n and calls
 * notifyAll, and each waiter then retries.
 */
package com.zz.combine.video;

import java.util.concurrent.atomic.AtomicInteger;

public class SimpleSemaphore {

  private AtomicInteger permits;

  private ThreadLocal<AtomicInteger> threadCounters;

  public SimpleSemaphore(int initialPermits) {
    permits = new AtomicInteger(initialPermits);

    threadCounters = new ThreadLocal<AtomicInteger>() {
      protected AtomicInteger initialValue() {
        return createCounter();
      }

      protected AtomicInteger createCounter() {
        return new AtomicInteger(0);
      }
    };
  }

  public void acquire() throws InterruptedException {
    acquire(1);
  }

  public void acquire(int n) throws InterruptedException {
    // A request for zero permits always succeeds at once.
    if (n < 0) throw new IllegalArgumentException();

    acquireOrWait(n);
  }

  public boolean release() {
    return release(1);
  }

  public boolean release(int n) {
    if (addPermits(n)) {
      notifyWaiters();
      return true;
    } else
      return false;
  }

  private void notifyWaiters() {
    synchronized (this) {
      notifyAll();
    }
  }

  private boolean addPermits(int n) {
    int oldPermits, newPermits;
    do {
      oldPermits = permits.get();
      newPermits = oldPermits + n;
      // An int wrap-around, such as Integer.MAX_VALUE plus 1, shows up as the sum dropping below
      // the old value.
      if (newPermits < oldPermits) {
        throw new Error("Maximum permit count exceeded");
      }
    } while (!permits.compareAndSet(oldPermits, newPermits));
    return true;
  }

  private void acquireOrWait(int n) throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }

    int result = tryAcquire(n);
    if (result < 0) {
      waitForPermits(n);
    }
  }

  /**
   * Checking and waiting under the monitor means a release that adds permits after a failed check
   * must still take the monitor to notify, which it can only do once this thread is in wait(), so
   * the wakeup is not lost.
   */
  private void waitForPermits(int n) throws InterruptedException {
    while (true) {
      synchronized (this) {
        int result = tryAcquire(n);
        if (result >= 0) {
          break;
        } else {
          wait();
        }
      }
    }
  }

  /**
   * Returns the count left after taking n, or a negative shortfall without changing the count: 2
   * permits and n = 3 gives -1.
   */
  protected int tryAcquire(int n) {
    int oldPermits, newPermits;
    do {
      oldPermits = permits.get();
      newPermits = oldPermits - n;
      if (newPermits < 0) {
        return newPermits;
      }
    } while (!permits.compareAndSet(oldPermits, newPermits));

    return newPermits;
  }
}
