/*
 * Stand-in for the game runtime's StartParam: only the static app_source that the runtime sets
 * when a game starts (2 when it was started from another app).
 */
package com.minigame.sdk.api;

public class StartParam {

    public static int app_source;
}
