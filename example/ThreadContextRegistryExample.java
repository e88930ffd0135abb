import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;
import de.tortavex.tdc.server.threadcontextregistry.provider.ThreadContextRegistryServiceProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the registry as a caller does: puts each argument into this thread's context, reads it
 * back, then disposes two registered disposables.
 */
public class ThreadContextRegistryExample {

  public static void main(String[] args) throws InterruptedException {
    ThreadContextRegistryService registry = new ThreadContextRegistryServiceProvider();
    for (int i = 0; i < args.length; i++) {
      registry.put("value" + i, args[i]);
    }
    for (int i = 0; i < args.length; i++) {
      String value = registry.get("value" + i);
      System.out.println("value" + i + " = " + value);
    }

    CountDownLatch disposed = new CountDownLatch(2);
    IDisposable first = disposable("first", disposed);
    registry.registerDisposable(first);
    registry.registerDisposable(disposable("second", disposed));
    registry.dispose(first);
    registry.dispose();

    // Disposal runs on a pool thread whose idle worker would keep the JVM alive for a minute.
    if (!disposed.await(10, TimeUnit.SECONDS)) {
      System.err.println("the disposables were not disposed");
      System.exit(1);
    }
    System.exit(0);
  }

  private static IDisposable disposable(String name, CountDownLatch disposed) {
    return () -> {
      System.out.println("disposed " + name);
      disposed.countDown();
    };
  }
}
