/*
 * Exposes Camera's setPosition and setRotation as interface methods on any Camera cast to this
 * type.
 */
package com.lorvotix.elaris.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraAccessor {
    @Invoker("setPosition")
    void elaris$setPosition(double x, double y, double z);

    @Invoker("setRotation")
    void elaris$setRotation(float yaw, float pitch);
}
