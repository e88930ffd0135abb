package de.tortavex.tdc.server.threadcontextregistry.provider;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Disposes each item of the given list once, then empties the list and drops it. A failing item
 * does not stop the others; the first failure is rethrown at the end, with any later ones
 * suppressed in it.
 */
public class DisposeRunner implements Runnable {
  private List<IDisposable> dispoables;

  /**
   * Keeps the caller's list itself, not a copy, so running this empties that list.
   */
  public DisposeRunner(List<IDisposable> dispoables) {
    this.dispoables = dispoables;
  }

  public DisposeRunner(IDisposable dispoable) {
    this.dispoables = new ArrayList<IDisposable>(1);
    this.dispoables.add(dispoable);
  }

  @Override
  public void run() {
    RuntimeException failure = null;
    for (IDisposable disposable : this.dispoables) {
      try {
        disposable.dispose();
      }
      catch (RuntimeException e) {
        if (failure == null) {
          failure = e;
        }
        else if (failure != e) {
          failure.addSuppressed(e);
        }
      }
    }
    this.dispoables.clear();
    this.dispoables = null;
    if (failure != null) {
      throw failure;
    }
  }

}
