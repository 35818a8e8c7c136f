package com.seldabex.servletexec;

import java.util.ArrayList;
import java.util.List;

/**
 * The Responder threads of the server: min are started at once, more while fewer than max exist.
 */
public class ThreadPool {
  private final int max;
  private final List<Responder> idle = new ArrayList<Responder>();
  private int created = 0;
  private boolean released = false;

  /**
   * The given Responder is the pool's first thread.
   */
  public ThreadPool(int min, int max, Responder first) {
    this.max = max;
    idle.add(start(first));
    while (created < min) {
      idle.add(start(new Responder()));
    }
  }

  private Responder start(Responder responder) {
    responder.pool = this;
    responder.start();
    created++;
    return responder;
  }

  /**
   * An idle Responder, a new one while fewer than max exist, else null.
   */
  public synchronized Responder getThread() {
    if (released) {
      return null;
    }
    if (!idle.isEmpty()) {
      return idle.remove(idle.size() - 1);
    }
    if (created < max) {
      return start(new Responder());
    }
    return null;
  }

  synchronized void returnThread(Responder responder) {
    if (released) {
      responder.release();
    } else {
      idle.add(responder);
    }
  }

  public synchronized int threadsInUse() {
    return created - idle.size();
  }

  /**
   * Ends the idle threads, and each busy one once it is done.
   */
  public synchronized void releasePool() {
    released = true;
    for (Responder responder : idle) {
      responder.release();
    }
  }
}
