/*
 * The first test needs no client: for the near and far cascade distances it builds a cascade for a
 * fixed view and sun direction and requires 27 view-space points, nine directions at three depths,
 * to map inside the unit cube of the cascade's light space. The other tests pass a ShadowsScenario
 * method name to InLauncher.run.
 */
package com.lorvotix.elaris.client.shadow.celestia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.InLauncher;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The sky cascades' fit; the shadow passes in the stand-in client (ShadowsScenario). */
class ShadowsTest {
    @Test
    void cascadesCoverTheViewFrustum() {
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(32.0)).rotateY((float) Math.toRadians(200.0));
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), 16F / 9F, 0.05F, 256F);
        Matrix4f rays = new Matrix4f(projection).invert();
        for (float distance : new float[]{CelestiaShadowEngine.NEAR_DISTANCE, CelestiaShadowEngine.FAR_DISTANCE}) {
            // Multiplying by the inverted view maps view space back to world space first, so
            // fromView takes a view-space point straight into the cascade's light space.
            Matrix4f fromView = CelestiaShadowEngine.lightFromWorldRelative(CelestiaShadowEngine.cascade(view, projection,
                    new Vector3f(0.966F, 0.259F, 0F), distance)).mul(new Matrix4f(view).invert());
            for (int corner = 0; corner < 9; corner++) {
                for (float depth : new float[]{0.05F, distance / 2F, distance}) {
                    // corner % 3 - 1 and corner / 3 - 1 each run over -1, 0, 1, giving the four
                    // corners, four edge midpoints and centre of the screen; e.g. corner 5 gives
                    // (1, 0), the right edge's middle.
                    Vector3f point = rays.transformProject(new Vector3f(corner % 3 - 1, corner / 3 - 1, 1F));
                    // Scaling by depth / -z keeps the point on the same ray with view depth equal
                    // to depth, since view space looks down negative z.
                    Vector3f at = fromView.transformProject(point.mul(depth / -point.z));
                    assertTrue(at.x >= 0F && at.y >= 0F && at.z >= 0F && at.x <= 1F && at.y <= 1F && at.z <= 1F,
                            "view point " + point + " falls outside the cascade up to " + distance + ": " + at);
                }
            }
        }
    }

    @Test
    void frameStateIsNewOnlyWhenAValueChanges() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.shadow.celestia.ShadowsScenario", "frameState");
    }

    @Test
    void dirtyMarkingRedrawsAndSwitchingOffReleases() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.shadow.celestia.ShadowsScenario", "dirtyAndRelease");
    }

    @Test
    void torchLightsTheFloorUnderTheRoofAtNight() throws Throwable {
        InLauncher.run("com.lorvotix.elaris.client.shadow.celestia.ShadowsScenario", "nightTorchUnderRoof");
    }
}
