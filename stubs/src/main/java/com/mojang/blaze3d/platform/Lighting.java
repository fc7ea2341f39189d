/** Stand-in for Blaze3D's com.mojang.blaze3d.platform.Lighting: only the members Elaris uses. */
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Sets the two diffuse light directions (in view space) that entity shaders read. */
public final class Lighting {
    private static final Vector3f LIGHT_0 = new Vector3f(0.3F, 1.0F, -0.6F).normalize();
    private static final Vector3f LIGHT_1 = new Vector3f(-0.3F, 1.0F, 0.6F).normalize();
    private static final Vector3f NETHER_LIGHT_1 = new Vector3f(-0.3F, -1.0F, 0.6F).normalize();

    private Lighting() {}

    public static void m_252756_(Matrix4f view) {
        setup(view, LIGHT_1);
    }

    public static void m_252995_(Matrix4f view) {
        setup(view, NETHER_LIGHT_1);
    }

    private static void setup(Matrix4f view, Vector3f second) {
        RenderSystem.setShaderLights(view.transformDirection(LIGHT_0, new Vector3f()).normalize(),
                view.transformDirection(second, new Vector3f()).normalize());
    }
}
