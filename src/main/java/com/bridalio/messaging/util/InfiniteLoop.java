/*
 * Runs a given step repeatedly on its own named thread until stop is called. An AtomicBoolean off
 * switch, shared between the loop and the returned object, is checked before each step. stop sets
 * the switch and then joins the thread.
 */
package com.bridalio.messaging.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a loop delegating to a step provided in the constructor. Unlike {@link Thread} this infinite loop
 * can be stopped.
 *
 */
public class InfiniteLoop {
    private static final Logger log = LoggerFactory.getLogger(InfiniteLoop.class);
    private final Thread loop;
    private final AtomicBoolean offSwitch;

    /**
     * The thread starts inside the constructor, so the step may already be running when
     * startInfiniteLoop returns.
     */
    private InfiniteLoop(Runnable step, String name, AtomicBoolean offSwitch) {
        log.info("A new InfiniteLoop created for " + name + " step, " + step.getClass().getName());

        this.loop = new Thread(step, name);
        this.offSwitch = offSwitch;
        this.loop.start();
    }

    /**
     * Starts an infinite loop of executing given step in a separate {@link Thread}.
     *
     * @param step the step that will be executed in a loop
     * @param name name of the thread running the infinite loop
     * @return the created {@link InfiniteLoop} that can be used to stop the loop
     */
    public static InfiniteLoop startInfiniteLoop(Runnable step, String name) {
        Preconditions.checkArgument(step != null, "step cannot be null");
        Preconditions.checkArgument(name != null, "name cannot be null");

        AtomicBoolean offSwitch = new AtomicBoolean();
        return new InfiniteLoop(createLoop(step, offSwitch), name, offSwitch);
    }

    /**
     * Stops the loop and waits for its thread to finish.
     */
    public void stop() {
        // The flag is seen only after the current step finishes, so stop blocks for as long as
        // that step runs. A step that never returns keeps stop waiting.
        offSwitch.set(true);
        try {
            loop.join();
        } catch (InterruptedException e) {
            throw new StopFailedException("Failed to stop infinite loop", e);
        }
    }

    private static Runnable createLoop(final Runnable step, final AtomicBoolean offSwitch) {
        return new Runnable() {
            @Override
            public void run() {
                // An exception thrown by the step leaves run and ends the thread, so steps that
                // must keep looping have to catch their own exceptions.
                while (!offSwitch.get()) {
                    step.run();
                }
            }
        };
    }

    public static class StopFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public StopFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
