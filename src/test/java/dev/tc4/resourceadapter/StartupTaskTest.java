/*
 * Checks that StartupTask.await keeps calling the given frame action while the work runs and then
 * returns the work's result. A failure of the work must come back as an IllegalStateException that
 * names the scan.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

final class StartupTaskTest {
    @Test
    void awaitRendersWhilePendingAndReportsFailures() {
        final CountDownLatch rendered = new CountDownLatch(1);
        final AtomicInteger frames = new AtomicInteger();
        // The work finishes only after the first frame, so await must render while it waits.
        final StartupTask<String> task = new StartupTask<>(() -> {
            // Blocks until the first frame counts the latch down; an await that only waited would
            // hang here.
            rendered.await();
            return "done";
        });
        assertEquals("done", task.await(() -> {
            frames.incrementAndGet();
            rendered.countDown();
        }));
        assertTrue(frames.get() >= 1);

        final IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> new StartupTask<String>(() -> {
                    throw new IOException("disk gone");
                }).await(() -> { }));
        // The message is the fixed prefix followed by the cause's own message.
        assertEquals("Failed to scan local resource packs: disk gone", failure.getMessage());
    }
}
