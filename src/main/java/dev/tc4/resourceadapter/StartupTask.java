/*
 * Starts the given work on a new daemon thread at construction, and lets the caller block in await
 * while a progress callback runs about every 50 ms until a result or failure arrives. Because the
 * thread is a daemon, it does not keep the JVM alive.
 */
package dev.tc4.resourceadapter;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Runs work on one daemon worker while the caller polls with a render callback. */
public final class StartupTask<T> {
    /**
     * Completed once by the worker, with either the result or any Throwable it threw.
     */
    private final CompletableFuture<T> completion = new CompletableFuture<>();

    public StartupTask(Callable<T> work) {
        Thread thread = new Thread(() -> {
            try { completion.complete(work.call()); }
            catch (Throwable error) { completion.completeExceptionally(error); }
        }, "ThaumcraftResourceAdapter worker");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Each call polls the same future, and the callback runs on the calling thread between polls.
     * A failure becomes an IllegalStateException carrying the worker's cause, and an interrupt
     * restores the flag first.
     */
    public T await(Runnable renderProgress) {
        while (true) {
            try { return completion.get(50L, TimeUnit.MILLISECONDS); }
            catch (TimeoutException pending) { renderProgress.run(); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while preparing local resource packs", interrupted);
            } catch (ExecutionException failure) {
                throw new IllegalStateException("Failed to scan local resource packs: "
                    + failure.getCause().getMessage(), failure.getCause());
            }
        }
    }
}
