/*
 * Runs the logging aspect end to end from an XML context that proxies a Greeter and collects
 * resolved messages in a recording appender. Log sits on the interface for some methods and on the
 * implementation for others, so both places are exercised. The templates cover argument keys, #
 * variables, values added during the call, result, exception and target.
 */
package com.renbetec.gone.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbetec.gone.logging.annotation.Log;
import com.renbetec.gone.util.ResourceThreadState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MethodLoggingTest {

    public interface Greeter {
        /**
         * {#name.length()} reads the argument as a variable and calls a method on it, giving 3 for
         * bob and 2 for al. {note} resolves only because greet adds it during the call.
         */
        @Log("greet {name}: {result}, {#name.length()} {note}")
        String greet(String name);

        String fail(String reason);

        String quiet(String name);

        /**
         * The conditional needs result and exception to be present on both paths. true yields
         * done, and false yields the exception message boom.
         */
        @Log("outcome {ok}: {exception == null ? result : exception.message}")
        String outcome(boolean ok);
    }

    public static class GreeterImpl implements Greeter {
        static final IllegalStateException FAILURE = new IllegalStateException("boom");

        /**
         * The method fetches the thread-bound context and adds note to it, which shows that code
         * inside the call can feed the message.
         */
        public String greet(String name) {
            ((LogContext) ResourceThreadState.get(LogContext.CONTEXT_THREAD_KEY)).put("note", "noted");
            return "hi " + name;
        }

        /**
         * Annotated on the implementation only. target.class.simpleName resolves against the
         * invoked object, giving GreeterImpl.
         */
        @Log("fail {reason}: {exception.message} {target.class.simpleName}")
        public String fail(String reason) {
            throw FAILURE;
        }

        /**
         * Disabled: the method still runs, but the appender receives nothing.
         */
        @Log(value = "quiet", enabled = false)
        public String quiet(String name) {
            return name;
        }

        public String outcome(boolean ok) {
            if (!ok) {
                throw FAILURE;
            }
            return "done";
        }
    }

    /**
     * Resolves each message as it arrives, so the asserted text is exactly what the templates
     * produce.
     */
    public static class RecordingAppender implements LogAppender {
        final List<String> messages = new ArrayList<>();

        public void append(LogContext context) {
            messages.add(context.getMessage());
        }
    }

    private ClassPathXmlApplicationContext context;
    private Greeter greeter;
    private List<String> messages;

    @Before
    public void start() {
        // A fresh context per test gives each test an empty message list.
        context = new ClassPathXmlApplicationContext("method-logging.xml");
        greeter = context.getBean(Greeter.class);
        messages = context.getBean(RecordingAppender.class).messages;
    }

    @After
    public void stop() {
        context.close();
    }

    @Test
    public void logsEachCallWithTheResolvedMessage() {
        assertEquals("hi bob", greeter.greet("bob"));
        assertEquals("hi al", greeter.greet("al"));
        assertEquals("[greet bob: hi bob, 3 noted, greet al: hi al, 2 noted]", messages.toString());
        // No context remains bound after the calls, because execute restores the thread state.
        assertNull(ResourceThreadState.get(LogContext.CONTEXT_THREAD_KEY));
    }

    @Test
    public void logsAThrowingCallAndRethrowsItsException() {
        try {
            greeter.fail("now");
            fail();
        } catch (IllegalStateException e) {
            // assertSame shows the handler rethrows the very throwable, not a wrapper.
            assertSame(GreeterImpl.FAILURE, e);
        }
        assertEquals("[fail now: boom GreeterImpl]", messages.toString());
    }

    @Test
    public void aTemplateNamingResultAndExceptionServesBothOutcomes() {
        assertEquals("done", greeter.outcome(true));
        try {
            greeter.outcome(false);
            fail();
        } catch (IllegalStateException e) {
            assertSame(GreeterImpl.FAILURE, e);
        }
        assertEquals("[outcome true: done, outcome false: boom]", messages.toString());
    }

    @Test
    public void writesNothingWhenDisabled() {
        assertEquals("x", greeter.quiet("x"));
        assertTrue(messages.isEmpty());
    }
}
