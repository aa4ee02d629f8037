/*
 * Stand-in for the app container's callback type (com.pm.api), the one registerAppCallback takes.
 * The container calls it around the creation of a started game's application.
 */
package com.pm.api;

import android.app.Application;

public interface AppCallback {

    default void beforeApplicationCreate(String packageName, Application application) {
    }

    default void afterApplicationCreate(String packageName, Application application) {
    }
}
