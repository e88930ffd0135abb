/*
 * Gives each calling thread its own ThreadContext, kept in a map keyed by the thread and built on
 * that thread's first call; every operation here acts only on the caller's context. dispose()
 * takes the context out of the map before disposing it, so a later call from that thread gets a
 * fresh one instead of the nulled-out old instance.
 */
package de.tortavex.tdc.server.threadcontextregistry.provider;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;
import de.tortavex.tdc.server.threadcontextregistry.provider.context.ThreadContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadContextRegistryServiceProvider implements ThreadContextRegistryService {
  private Map<Thread, ThreadContext> contexts = new ConcurrentHashMap<Thread, ThreadContext>();

  public void registerDisposable(IDisposable disposable) {
    getCurrentThreadContext().addDisposable(disposable);
  }

  private ThreadContext getCurrentThreadContext() {
    Thread currentThread = Thread.currentThread();
    ThreadContext ctx = contexts.get(currentThread);
    // Only the current thread ever writes its own key, so the non-atomic check-then-put cannot
    // race.
    if (ctx == null) {
      ctx = new ThreadContext();
      contexts.put(currentThread, ctx);
    }
    return ctx;
  }

  private ThreadContext removeCurrentThreadContext() {
    return contexts.remove(Thread.currentThread());
  }

  public void dispose() {
    ThreadContext ctx = removeCurrentThreadContext();
    if (ctx != null) {
      ctx.dispose();
    }
  }

  public void put(Object key, Object toRegister) {
    getCurrentThreadContext().put(key, toRegister);
  }

  public <T> T get(Object key) {
    return getCurrentThreadContext().get(key);
  }

  public void dispose(IDisposable disposable) {
    getCurrentThreadContext().dispose(disposable);
  }
}
