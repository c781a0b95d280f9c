/*
 * Tests Actor's send and receive contract. send returns a future that completes with whatever
 * receive returns. A receive can send to its own actor and wait on that answer without
 * deadlocking. An exception thrown from receive fails the future and also reaches rescue, wrapped
 * in an ActorExecutionException.
 */
package com.jalbebex.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActorTest {

    @Test
    public void replyCompletesTheFutureAndASendToItselfDoesNotBlock() throws Exception {
        Actor echo = new Actor() {
            @Override
            public Object receive(Object message) {
                if (message instanceof Integer) {
                    try {
                        // Waits, from inside receive, on a message sent to this same actor. The
                        // test passes only if that inner message is handled while this one is
                        // still running, and the one-second limit turns a deadlock into a failure.
                        return "inner " + send("from inside").get(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return "got " + message;
            }
        };
        assertEquals("got hello", echo.send("hello").get(5, TimeUnit.SECONDS));
        // An Integer takes the nested path: the inner reply "got from inside" comes back prefixed
        // with "inner".
        assertEquals("inner got from inside", echo.send(1).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aThrowFailsTheFutureAndReachesRescue() throws Exception {
        final IllegalStateException boom = new IllegalStateException("boom");
        // A one-element array lets the anonymous class record the error while the local variable
        // stays effectively final.
        final Throwable[] rescued = new Throwable[1];
        Actor failing = new Actor() {
            @Override
            public Object receive(Object message) {
                throw boom;
            }

            @Override
            public void rescue(ActorExecutionException error) {
                rescued[0] = error.getInnerException();
            }
        };
        try {
            failing.send("x").get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The ExecutionException carries the very exception that receive threw, not a copy or
            // a further wrapper.
            assertSame(boom, e.getCause());
        }
        // This check is made after the failed get, so it relies on rescue having run by the time
        // the future's failure is seen.
        assertSame(boom, rescued[0]);
    }
}
