/*
 * Stand-in for the Google Analytics v3 logger: it only keeps the level set.
 */
package com.google.analytics.tracking.android;

public class Logger {

    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    private LogLevel logLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
