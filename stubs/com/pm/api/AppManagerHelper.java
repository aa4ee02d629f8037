/*
 * Stand-in for the app container (com.pm.api), the host program that installs game packages and
 * starts them inside the host app. It is not rebuilt: this keeps what the SDK hands it (the host
 * Application, callbacks, start params, running packages), makes an installed package visible to
 * the app's PackageManager through Robolectric's shadow, and creates no real game process. Games
 * run under the host's identity, so the host's own package name maps to the running game's param.
 */
package com.pm.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppManagerHelper {

    public static final AppManagerHelper INSTANCE = new AppManagerHelper();

    private final List<AppCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, Bundle> startParams = new ConcurrentHashMap<>();
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final Logger logger = new Logger();
    private volatile Application application;
    private volatile String lastStarted;
    private volatile int versionCode = 474;

    public void attachBaseContext(Application application) {
        this.application = application;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Logger getLogger() {
        return logger;
    }

    public void registerAppCallback(AppCallback callback) {
        callbacks.add(callback);
    }

    /** The container runs games in the host's ":AppPlugin" processes. */
    public boolean isMiniGame(String processName) {
        return processName.contains(":AppPlugin");
    }

    public void install(String packageName, String path, Bundle options) {
        PackageManager packageManager = application.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(path, 0);
        if (info == null || !packageName.equals(info.packageName)) {
            throw new IllegalArgumentException("not a package of " + packageName + ": " + path);
        }
        Shadows.shadowOf(packageManager).installPackage(info);
        logger.log("installed " + packageName + " " + info.versionName + " (" + info.versionCode + ")");
    }

    public boolean isInstall(String packageName, Bundle options) {
        return getPackageInfo(packageName, options) != null;
    }

    public PackageInfo getPackageInfo(String packageName, Bundle options) {
        try {
            return application.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void uninstall(String packageName) {
        running.remove(packageName);
        Shadows.shadowOf(application.getPackageManager()).removePackage(packageName);
    }

    /**
     * Keeps the param, marks the package running, then creates its application: callbacks that are
     * registered meanwhile (a deferred config registers its own) are called too.
     */
    public void start(String packageName, Bundle param) {
        startParams.put(packageName, param);
        running.add(packageName);
        lastStarted = packageName;
        logger.log("start " + packageName + " with " + param);
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).beforeApplicationCreate(packageName, application);
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).afterApplicationCreate(packageName, application);
        }
    }

    public Bundle getStartParam() {
        String packageName = lastStarted;
        return packageName == null ? null : startParams.get(packageName);
    }

    public Bundle getStartParam(String packageName) {
        return startParams.get(gamePackage(packageName));
    }

    public void updateStartParam(String packageName, Bundle param) {
        startParams.put(gamePackage(packageName), param);
    }

    public boolean isAppRunning(String packageName, Bundle options) {
        return running.contains(packageName);
    }

    public void killMiniGame() {
        running.clear();
        logger.log("killMiniGame");
    }

    public void createShortcutWithLabel(Activity activity, String label, Bitmap bitmap, String packageName, Intent intent) {
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, packageName)
                .setShortLabel(label)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setIntent(intent)
                .build();
        activity.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
    }

    private String gamePackage(String packageName) {
        Application app = application;
        String game = lastStarted;
        return app != null && game != null && packageName.equals(app.getPackageName()) ? game : packageName;
    }
}
