/*
 * Stand-in for the app container's logger (com.pm.api): prints each line.
 */
package com.pm.api;

public class Logger {

    public void log(String message) {
        System.out.println("[AppManager] " + message);
    }
}
