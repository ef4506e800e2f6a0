// Stand-in for com.google.tagmanager.Logger of the legacy Google Tag Manager SDK (v3), which is
// not served by any public repository: the interface an app implements to receive the SDK's logs.
package com.google.tagmanager;

public interface Logger {

    void e(String message);

    void e(String message, Throwable t);

    void w(String message);

    void w(String message, Throwable t);

    void i(String message);

    void i(String message, Throwable t);

    void d(String message);

    void d(String message, Throwable t);

    void v(String message);

    void v(String message, Throwable t);

    void setLogLevel(LogLevel logLevel);

    LogLevel getLogLevel();

    enum LogLevel {
        DEBUG
    }
}
