package fr.cynenex.scanmy.sdl;

import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;

/**
 * Not a test: starts the app as Android does (providers, AppContext, then MainActivity) against
 * the content server of assets www/psa_params.json, lets its start-up work run for
 * -Dstart.seconds (8 by default) and prints the events it got. See README.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    public static class Runner extends AppRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected boolean serveFixture() {
            return false;
        }
    }

    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Apps.idle(Long.getLong("start.seconds", 8) * 1000);
        System.out.println();
        for (Apps.Received received : Apps.events()) {
            System.out.println("event: " + received.event + (received.data == null ? "" : " " + received.data.getPayload()));
        }
    }
}
