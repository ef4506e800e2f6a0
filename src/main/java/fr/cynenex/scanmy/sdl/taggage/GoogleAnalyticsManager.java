/*
 * Sets up Google Tag Manager once per process through a lazily created singleton. initTagManager
 * installs a logger that writes every level to Android debug logging, then opens the given
 * container and keeps it so that close can release it. The container refresh callbacks only write
 * a debug line, so refresh results are not passed on to callers.
 */
package fr.cynenex.scanmy.sdl.taggage;

import android.content.Context;
import android.util.Log;

import com.google.tagmanager.Container;
import com.google.tagmanager.Logger;
import com.google.tagmanager.TagManager;

public class GoogleAnalyticsManager {



    /**
     * Log tag shared by the refresh callbacks and by every MyLogger method.
     */
    private static final String TAG = "GA_TAG";

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static GoogleAnalyticsManager singleton;

    /**
     * Set to true before the container is opened, so any later initTagManager call returns without
     * doing anything, even with a different container id.
     */
    private boolean isInit = false;
    /**
     * Null until initTagManager runs, which is why close checks it.
     */
    private Container mContainer;


    public static GoogleAnalyticsManager getInstance() {
        if (singleton == null) {
            singleton = new GoogleAnalyticsManager();
        }
        return singleton;
    }

    public void initTagManager(Context context, String containerId) {
        // Prevent init multiple times
        if (!isInit) {
            isInit = true;
            TagManager tagManager = TagManager.getInstance(context);
            tagManager.setLogger(new MyLogger());
            tagManager.getLogger().setLogLevel(Logger.LogLevel.DEBUG);

            // The returned container is kept for close; the callback below only logs the start,
            // success or failure of each refresh.
            mContainer = tagManager.openContainer(containerId, new Container.Callback() {
                @Override
                public void containerRefreshBegin(Container container, Container.RefreshType refreshType) {
                    Log.d(TAG, "containerRefreshBegin");
                }

                @Override
                public void containerRefreshSuccess(Container container, Container.RefreshType refreshType) {
                    Log.d(TAG, "containerRefreshSuccess");
                }

                @Override
                public void containerRefreshFailure(Container container, Container.RefreshType refreshType, Container.RefreshFailure refreshFailure) {
                    Log.d(TAG,"containerRefreshFailure");
                }
            });
        }
    }

    /**
     * Does nothing until initTagManager has stored a container.
     */
    public void close() {
        if (mContainer != null) {
            mContainer.close();
        }
    }

    /**
     * Inner class so it can use TAG. Each level from error to verbose is written with Log.d, and
     * only d with a throwable also prints the stack trace.
     */
    class MyLogger implements Logger {

        @Override
        public void e(String message) {
            Log.d(TAG, message);
        }

        @Override
        public void e(String message, Throwable throwable) {
            Log.d(TAG, message);

        }

        @Override
        public void w(String message) {
            Log.d(TAG, message);

        }

        @Override
        public void w(String message, Throwable throwable) {
            Log.d(TAG, message);

        }

        @Override
        public void i(String message) {
            Log.d(TAG, message);

        }

        @Override
        public void i(String message, Throwable throwable) {
            Log.d(TAG, message);

        }

        @Override
        public void d(String message) {
            Log.d(TAG, message);

        }

        @Override
        public void d(String message, Throwable throwable) {
            Log.d(TAG, message);
            throwable.printStackTrace();
        }

        @Override
        public void v(String message) {
            Log.d(TAG, message);

        }

        @Override
        public void v(String message, Throwable throwable) {
            Log.d(TAG, message);

        }

        @Override
        public void setLogLevel(LogLevel logLevel) {

        }

        @Override
        public LogLevel getLogLevel() {
            return null;
        }
    }

}
