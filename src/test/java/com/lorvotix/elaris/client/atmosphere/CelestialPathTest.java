/*
 * Samples one overworld level at set day times to check the sun's path and when the moon takes
 * over. It then reads the frame-cached sky lighting at noon, in rain and at midnight, and compares
 * their strengths and colours.
 */
package com.lorvotix.elaris.client.atmosphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotix.elaris.TestGameDir;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaFrameCache;
import com.lorvotix.elaris.client.shadow.celestia.CelestiaLighting;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** The sun and moon across a day, and the sky lighting they and the weather give. */
class CelestialPathTest {
    /**
     * Both tests share this one level. Each sets the day time it needs, and the second test resets
     * the rain level it raises.
     */
    private static final ClientLevel LEVEL = new ClientLevel(new DimensionType(true),
            new DimensionSpecialEffects.OverworldEffects(), 2);

    private static CelestialPath.State at(long dayTime) {
        LEVEL.setDayTime(dayTime);
        return CelestialPath.sample(LEVEL, 0F);
    }

    /**
     * Directions are compared to within 1e-6, and z must stay zero, so the sun moves in the x-y
     * plane.
     */
    private static void assertDirection(double x, double y, Vec3 direction) {
        assertEquals(x, direction.f_82479_, 1e-6, direction.toString());
        assertEquals(y, direction.f_82480_, 1e-6, direction.toString());
        assertEquals(0.0, direction.f_82481_, 1e-6, direction.toString());
    }

    @Test
    void theSunRisesInTheEastAndTheMoonLightsTheNight() {
        // Every 6000 ticks turn the sun by 90 degrees: it points to +x at 0, up at 6000, -x at
        // 12000 and down at 18000.
        assertDirection(1, 0, at(0).sunDirection());
        CelestialPath.State noon = at(6000);
        assertDirection(0, 1, noon.sunDirection());
        assertDirection(-1, 0, at(12000).sunDirection());
        assertTrue(!noon.usingMoon() && noon.activeDirection().equals(noon.sunDirection()));
        CelestialPath.State midnight = at(18000);
        assertDirection(0, -1, midnight.sunDirection());
        assertTrue(midnight.usingMoon());
        // At midnight the active direction is the moon's, which points up while the sun points
        // down.
        assertDirection(0, 1, midnight.activeDirection());
    }

    @Test
    void skyLightingFollowsTheTimeAndTheRain() throws Exception {
        ModLoader.get().loadMods(TestGameDir.create("sky-lighting"));
        LEVEL.setDayTime(6000);
        CelestiaLighting.State noon = CelestiaFrameCache.lighting(LEVEL, 0F);
        // A second call with the same level and partial tick must return the very same cached
        // state.
        assertSame(noon, CelestiaFrameCache.lighting(LEVEL, 0F), "sampled twice in one frame");
        LEVEL.setRainLevel(1F);
        CelestiaLighting.State rain = CelestiaFrameCache.lighting(LEVEL, 0F);
        LEVEL.setRainLevel(0F);
        LEVEL.setDayTime(18000);
        CelestiaLighting.State night = CelestiaFrameCache.lighting(LEVEL, 0F);

        assertTrue(noon.enabled());
        // Direct light is strength times visibility. Rain must cut noon's value by more than half,
        // and night must bring it under a fifth.
        float direct = noon.directStrength() * noon.visibility();
        assertTrue(direct > 0.5F, "noon " + direct);
        assertTrue(rain.directStrength() * rain.visibility() < direct * 0.5F, "rain");
        assertTrue(rain.skyAmbientColor().z < noon.skyAmbientColor().z, "rain sky");
        assertTrue(night.directStrength() * night.visibility() < direct * 0.2F, "night");
        assertTrue(night.skyAmbientColor().z < noon.skyAmbientColor().z * 0.25F, "night sky");
        assertTrue(night.directColor().z > night.directColor().x, "the moon's light is not bluish");
    }
}
