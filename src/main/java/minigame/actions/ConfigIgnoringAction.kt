/*
 * Config block that accepts a MiniSdkConfig and leaves it unchanged.
 */
package minigame.actions

import com.m4399.minigame.sdk.MiniSdkConfig

class ConfigIgnoringAction: (MiniSdkConfig) -> Unit {
    override fun invoke(config: MiniSdkConfig) {}
}
