/*
 * Shows a loading screen while a background thread installs the runtime, then starts the game from
 * this activity's intent extras. The volatile isFinish flag is set by finish(). It lets the worker
 * skip starting the game once the activity is closing. Leaving the screen through onStop, or any
 * install error, finishes the activity.
 */
package com.m4399.minigame.sdk.loading

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import runtime.RuntimeLoader

import com.m4399.minigame.sdk.MiniSDK

import com.minigame.sdk.tools.R

import kotlin.concurrent.thread

internal class RuntimeLoadingActivity : Activity() {

    /**
     * Written by finish() on either thread and read by the worker, so volatile keeps the write
     * visible.
     */
    @Volatile
    var isFinish = false

    override fun finish() {
        isFinish = true
        super.finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.minigame_sdk_runtime_loading)

        // An empty listener still makes the container clickable, so taps are consumed here.
        findViewById<View>(R.id.loading_container).setOnClickListener {
            // do nothing
        }

        overridePendingTransition(0, 0)

        thread {
            try {
                // 检测安装运行环境
                RuntimeLoader.instance.installRuntime(this)

                if (isFinish) {
                    MiniSDK.logger.log("Activity was finished, ignore the request")
                    return@thread
                }

                // 启动游戏
                MiniSDK.logger.log("Runtime env check finish, start game")
                // A missing extras bundle throws here and ends up in the catch below.
                MiniSDK.startMiniByIdWithoutCheck(intent.extras!!)
            } catch (e: Throwable) {
                MiniSDK.logger.log("Runtime env check error, ${Log.getStackTraceString(e)}")
                runOnUiThread {
                    Toast.makeText(this, "运行环境错误", Toast.LENGTH_SHORT).show()
                }
                finish()
            }
        }
    }

    public override fun onStop() {
        super.onStop()
        finish()
    }
}
