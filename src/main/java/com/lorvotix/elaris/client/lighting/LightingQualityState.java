/*
 * Decides whether High lighting is in effect by combining the config toggle and quality setting
 * with a failure flag, and asks the shader fallback state to rebuild whenever that answer changes.
 * beginFrame compares each frame's answer with the previous one, disable forces Low until reload,
 * and reload clears both.
 */
package com.lorvotix.elaris.client.lighting;

import com.lorvotix.elaris.client.pipeline.ElarisShaderFallbackState;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.logging.LogUtils;

public final class LightingQualityState {
    private static boolean failed;
    /**
     * Null means no frame has been seen since start or reload, so the first beginFrame only
     * records the value and requests no rebuild.
     */
    private static Boolean lastActive;

    private LightingQualityState() {
    }

    public static boolean high() {
        return !failed && ElarisConfig.isEnabled()
                && ElarisConfig.CLIENT.lightingQuality.get() == ElarisConfig.LightingQuality.HIGH;
    }

    public static void beginFrame() {
        boolean active = high();
        if (lastActive != null && lastActive != active) ElarisShaderFallbackState.requestRebuild();
        lastActive = active;
    }

    public static void disable(RuntimeException reason) {
        failed = true;
        ElarisShaderFallbackState.requestRebuild();
        LogUtils.getLogger().warn(
                "Elaris High lighting shader failed; retrying Low lighting and retaining existing terrain effects until resource reload",
                reason);
    }

    public static void reload() {
        failed = false;
        lastActive = null;
    }
}
