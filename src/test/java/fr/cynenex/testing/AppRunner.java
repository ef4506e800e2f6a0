package fr.cynenex.testing;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the app as Android does: the manifest's content providers (WorkManager's initialiser,
 * Camera2Initializer) run before AppContext.onCreate. Before that, Apps.beforeStart resets the
 * app's singletons and serves a fresh content folder; after the test, Apps.afterTest runs.
 */
public class AppRunner extends RobolectricTestRunner {

    private Sandbox sandbox;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        this.sandbox = sandbox;
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        sandbox.bootstrappedClass(Apps.class).getMethod("beforeStart", boolean.class).invoke(null, serveFixture());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Whether the standard fixture is served on 127.0.0.1:8787 for the test. */
    protected boolean serveFixture() {
        return true;
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            sandbox.bootstrappedClass(Apps.class).getMethod("afterTest").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
