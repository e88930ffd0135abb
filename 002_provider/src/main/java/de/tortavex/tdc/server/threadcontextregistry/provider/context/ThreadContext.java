/*
 * Holds one thread's keyed objects and the disposables to release when that thread is done. Each
 * disposal is handed as a DisposeRunner to a shared cached thread pool, so it runs on a pool
 * thread after the call returns; after dispose() the fields are null and the instance is unusable.
 */
package de.tortavex.tdc.server.threadcontextregistry.provider.context;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;
import de.tortavex.tdc.server.threadcontextregistry.provider.DisposeRunner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadContext implements IDisposable {
  private static final ExecutorService DISPOSE_EXECUTORS = Executors.newCachedThreadPool();
  private List<IDisposable> disposables = new LinkedList<IDisposable>();
  private Map<Object, Object> objects = new HashMap<Object, Object>();

  @Override
  public void dispose() {
    DISPOSE_EXECUTORS.execute(new DisposeRunner(this.disposables));
    this.disposables = null;
    this.objects.clear();
    this.objects = null;
  }

  public void put(Object key, Object value) {
    // Null values are skipped; a disposable value is both stored and queued for release.
    if (value != null) {
      this.objects.put(key, value);
      if (value instanceof IDisposable) {
        addDisposable((IDisposable) value);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Object key) {
    return (T) this.objects.get(key);
  }

  public void addDisposable(IDisposable disposable) {
    this.disposables.add(disposable);
  }

  public void dispose(IDisposable disposable) {
    // remove takes out only the first equal entry, so an item added twice stays queued once more.
    if (this.disposables.remove(disposable)) {
      DISPOSE_EXECUTORS.execute(new DisposeRunner(disposable));
    }
    else {
      throw new IllegalStateException("The given disposable does not belong to the disposing Thread and is not allowed to be disposed by someone else");
    }
  }
}
