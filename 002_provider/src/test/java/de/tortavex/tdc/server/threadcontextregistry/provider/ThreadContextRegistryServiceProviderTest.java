/*
 * Tests the per-thread registry from the JUnit thread and from short-lived helper threads. Values
 * put on one thread are invisible on another. dispose() disposes each registered disposable and
 * each disposable value once, on a thread other than the caller's, then leaves an empty context. A
 * failing disposable reaches the default uncaught-exception handler without stopping later ones,
 * and dispose(one) accepts only objects registered on the calling thread. JUnit creates a fresh
 * provider for each test through the field.
 */
package de.tortavex.tdc.server.threadcontextregistry.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tortavex.tdc.server.api.threadcontextregistry.IDisposable;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ThreadContextRegistryServiceProviderTest {
  private final ThreadContextRegistryService registry = new ThreadContextRegistryServiceProvider();

  @Test
  void valuesArePerThread() throws Exception {
    registry.put("key", "value");
    // A null put is expected to keep the earlier value, as the next assertion checks.
    registry.put("key", null);
    assertEquals("value", registry.<String>get("key"));
    assertNull(registry.get("unknown"));
    // The helper thread starts with no "key", and its own put must not change this thread's value,
    // which is checked again below.
    assertEquals("other", onOtherThread(() -> {
      assertNull(registry.get("key"));
      registry.put("key", "other");
      return registry.<String>get("key");
    }));
    assertEquals("value", registry.<String>get("key"));
  }

  @Test
  void disposeDisposesEachOnceOnAPoolThreadAndStartsANewContext() throws Exception {
    // Disposing a context with nothing registered must succeed and must not block later use.
    registry.dispose();
    Disposable registered = new Disposable();
    Disposable value = new Disposable();
    registry.registerDisposable(registered);
    // A value that implements IDisposable is disposed along with registered ones, as the count
    // check below shows.
    registry.put("key", value);
    registry.dispose();
    // Disposal happens on another thread, so counts are read only after the latches open.
    registered.awaitDisposal();
    value.awaitDisposal();
    assertEquals(1, registered.disposals.get());
    assertEquals(1, value.disposals.get());
    assertNotSame(Thread.currentThread(), registered.thread);
    assertNull(registry.get("key"));
    registry.put("key", "new");
    assertEquals("new", registry.<String>get("key"));
  }

  @Test
  void disposeGoesOnPastAFailingDisposableAndReportsTheFailure() throws Exception {
    RuntimeException failure = new RuntimeException("dispose failed");
    CountDownLatch reported = new CountDownLatch(1);
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Only this exact exception counts, so an unrelated uncaught error cannot satisfy the check.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      if (e == failure) {
        reported.countDown();
      }
    });
    try {
      Disposable last = new Disposable();
      registry.registerDisposable(() -> {
        throw failure;
      });
      // This one being disposed shows that dispose went on after the earlier one threw.
      registry.registerDisposable(last);
      registry.dispose();
      last.awaitDisposal();
      assertTrue(reported.await(5, TimeUnit.SECONDS), "failure not reported");
    }
    finally {
      // Restores the JVM-wide handler so later tests keep the previous behaviour.
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  @Test
  void disposeOneDisposesItAndRemovesIt() throws Exception {
    Disposable one = new Disposable();
    Disposable last = new Disposable();
    registry.registerDisposable(one);
    registry.registerDisposable(last);
    registry.dispose(one);
    one.awaitDisposal();
    // Waiting for last gives the full dispose time to run, so a count of one shows dispose(one)
    // also removed it.
    registry.dispose();
    last.awaitDisposal();
    assertEquals(1, one.disposals.get());
  }

  @Test
  void disposeOneNotRegisteredOnThisThreadThrows() throws Exception {
    Disposable never = new Disposable();
    Disposable foreign = new Disposable();
    onOtherThread(() -> {
      registry.registerDisposable(foreign);
      return null;
    });
    // One object was never registered and the other only on another thread, so both calls throw
    // and neither is disposed.
    assertThrows(IllegalStateException.class, () -> registry.dispose(never));
    assertThrows(IllegalStateException.class, () -> registry.dispose(foreign));
    assertEquals(0, never.disposals.get());
    assertEquals(0, foreign.disposals.get());
  }

  /**
   * Failures inside job, including assertion errors, surface from get as an ExecutionException,
   * and a job running past five seconds ends in a TimeoutException.
   */
  private static <T> T onOtherThread(Callable<T> job) throws Exception {
    FutureTask<T> task = new FutureTask<T>(job);
    new Thread(task).start();
    return task.get(5, TimeUnit.SECONDS);
  }

  private static class Disposable implements IDisposable {
    private final AtomicInteger disposals = new AtomicInteger();
    private final CountDownLatch disposed = new CountDownLatch(1);
    /**
     * Written on the disposal thread and read on the test thread.
     */
    private volatile Thread thread;

    @Override
    public void dispose() {
      // The thread is recorded before the countdown, so a test that has awaited the latch sees it.
      thread = Thread.currentThread();
      disposals.incrementAndGet();
      disposed.countDown();
    }

    void awaitDisposal() throws InterruptedException {
      assertTrue(disposed.await(5, TimeUnit.SECONDS), "not disposed");
    }
  }
}
