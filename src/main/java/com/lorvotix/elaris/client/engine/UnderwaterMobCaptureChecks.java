/*
 * Runs an opt-in automated check, enabled only when the system property elaris.mobTest is true,
 * that opens a copied world from the title screen, prepares a test area with entities, and then
 * steps through graphics and upscaler settings while saving screenshots. screen() starts the world
 * load, render() installs a GL debug callback that counts errors, and tick() drives a timeline
 * counted in client ticks while a player and level exist. traceShader() is called with shader
 * labels and logs draw state one tick before each screenshot. At tick 1530 it prints the error
 * total and calls m_91395_ on the client.
 */
package com.lorvotix.elaris.client.engine;

import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.vulkan.VulkanWorldModule;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

/** Opt-in release gate: load the copied world, exercise mob shader paths, and quit. */
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class UnderwaterMobCaptureChecks {
    /**
     * Read once at class load, so the property must be set at startup.
     */
    private static final boolean ENABLED = Boolean.getBoolean("elaris.mobTest");
    private static boolean loaded;
    private static int ticks;
    private static int errors;
    private static GLDebugMessageCallback callback;
    /**
     * Keys of group, phase tick and label already logged, so each label prints once per screenshot
     * slot.
     */
    private static final Set<String> shaderTraces = new HashSet<>();

    /**
     * Only labels containing "entity" are traced, at phase ticks 69 and 129, one tick before the
     * screenshots taken at 70 and 130. Example: tick 329 gives phase (329-120)%140 = 69 and group
     * 209/140 = 1, so the key is "1:69:" plus the label.
     */
    public static void traceShader(String label) {
        if (!ENABLED || ticks < 120 || !label.contains("entity")) return;
        int phaseTick = (ticks - 120) % 140;
        if (phaseTick != 69 && phaseTick != 129) return;
        String key = ((ticks - 120) / 140) + ":" + phaseTick + ":" + label;
        if (!shaderTraces.add(key)) return;
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        float[] projection = new float[16];
        int projectionLocation = GL20.glGetUniformLocation(program, "ProjMat");
        if (projectionLocation >= 0) GL20.glGetUniformfv(program, projectionLocation, projection);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // This check only runs when elaris.mobVerify is also set and main is the bound draw
        // framebuffer; then the viewport must start at 0,0 and match main's f_83917_ by f_83918_,
        // or the run aborts with an AssertionError.
        if (Boolean.getBoolean("elaris.mobVerify")
                && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == main.f_83920_
                && (viewport[0] != 0 || viewport[1] != 0
                || viewport[2] != main.f_83917_ || viewport[3] != main.f_83918_)) {
            throw new AssertionError("Entity viewport differs from its world target: " + key);
        }
        System.out.println("[MobShader] " + key + " vp=" + Arrays.toString(viewport)
                + " draw=" + GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                + " main=" + main.f_83920_ + " size=" + main.f_83915_ + "x" + main.f_83916_
                + " proj=" + projection[0] + "," + projection[5]);
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Init.Post event) {
        // The loaded flag makes this run at most once. The game directory must end in release-run,
        // and any other directory throws instead of loading a world.
        if (ENABLED && !loaded && event.getScreen() instanceof TitleScreen) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!minecraft.f_91069_.toPath().toAbsolutePath().normalize().endsWith("release-run"))
                throw new IllegalStateException("Mob test requires its copied world");
            loaded = true;
            minecraft.m_231466_().m_233133_(event.getScreen(), "Release Test");
        }
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        // The callback is created once and only on OpenGL 4.3 contexts; it stays in a static
        // field, so it remains referenced while GL can call it.
        if (ENABLED && event.phase == TickEvent.Phase.END && callback == null
                && GL.getCapabilities().OpenGL43) {
            callback = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
                // Every error is counted, but only the first four print, since the fifth increment
                // makes ++errors equal 5.
                if (type == GL43.GL_DEBUG_TYPE_ERROR && ++errors < 5) {
                    System.err.println("[MobCheck] GL error " + GLDebugMessageCallback.getMessage(length, message));
                }
            });
            // Synchronous output reports each error during the GL call that caused it.
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT);
            GL11.glEnable(GL43.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL43.glDebugMessageCallback(callback, 0);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        ticks++;
        // On the first tick, options and config are set, and the world edits are queued through
        // execute on the object returned by m_91092_, so they run there and not on this client
        // tick.
        if (ticks == 1) {
            minecraft.f_91066_.f_92062_ = true;
            minecraft.f_91066_.m_232035_().m_231514_(120);
            ElarisConfig.CLIENT.essFgEnabled.set(false);
            ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
            ElarisConfig.CLIENT.reflectionQuality.set(ElarisConfig.EffectQuality.HIGH);
            ElarisConfig.CLIENT.waterEnabled.set(true);
            ElarisConfig.save();
            QualityConfigReload.invalidate();
            minecraft.m_91092_().execute(() -> {
                ServerLevel world = minecraft.m_91092_().m_129783_();
                world.m_8615_(4_000);
                // The same marker string is given to each spawned entity through m_20049_, so
                // entities carrying it from an earlier run are passed to m_146870_ first.
                for (Entity entity : world.m_8583_())
                    if (entity.m_19880_().contains("elaris-mob-test")) entity.m_146870_();
                // The area spans x 1120 to 1148 and z 1652 to 1675, which is 29 by 24 columns.
                // Each column gets one block type at y 70, a second type from y 71 to 78, and a
                // third from y 79 to 87.
                for (int x = 1_120; x <= 1_148; x++) for (int z = 1_652; z <= 1_675; z++) {
                    world.m_7731_(new BlockPos(x, 70, z), Blocks.f_49992_.m_49966_(), 3);
                    for (int y = 71; y <= 78; y++) world.m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
                    for (int y = 79; y <= 87; y++) world.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
                EntityType<?>[] types = {EntityType.f_20480_, EntityType.f_20490_, EntityType.f_20559_, EntityType.f_20556_};
                for (int i = 0; i < types.length; i++) {
                    Entity entity = types[i].m_20615_(world);
                    // The four entities are spaced 5 blocks apart along x, at 1126, 1131, 1136 and
                    // 1141, all at y 75.5 and z 1662.
                    entity.m_6034_(1_126 + i * 5.0, 75.5, 1_662.0);
                    entity.m_20242_(true);
                    entity.m_20331_(true);
                    entity.m_20049_("elaris-mob-test");
                    if (entity instanceof Mob mob) {
                        mob.m_21557_(true);
                        mob.m_21530_();
                    }
                    world.m_7967_(entity);
                }
                for (int i = 0; i < 2; i++) {
                    ArmorStand armorStand = EntityType.f_20529_.m_20615_(world);
                    // The first stand goes to x 1131, y 74 and the second to x 1137, y 80, both at
                    // z 1667.
                    armorStand.m_6034_(1_131.0 + i * 6.0, i == 0 ? 74.0 : 80.0, 1_667.0);
                    armorStand.m_20242_(true);
                    armorStand.m_20331_(true);
                    armorStand.m_20049_("elaris-mob-test");
                    armorStand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Blocks.f_50504_));
                    world.m_7967_(armorStand);
                }
                ServerPlayer player = minecraft.m_91092_().m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
                player.m_20242_(true);
                player.m_8999_(world, 1_134.0, 83.0, 1_673.0, 180.0F, 27.0F);
            });
        }
        // Ticks 120 to 1519 form ten groups of 140 ticks, one for each entry in methods. During
        // this time the player is held at the same position with zero velocity on every tick.
        if (ticks >= 120 && ticks < 1_520) {
            minecraft.f_91074_.m_20242_(true);
            minecraft.f_91074_.m_6034_(1_134.0, 83.0, 1_673.0);
            minecraft.f_91074_.m_20256_(Vec3.f_82478_);
            int group = (ticks - 120) / 140;
            // Settings change only on each group's first tick. Groups 7 to 9 use FABULOUS, and
            // water is off only in groups 5 and 6.
            if ((ticks - 120) % 140 == 0) {
                minecraft.f_91066_.m_232060_().m_231514_(group >= 7
                        ? GraphicsStatus.FABULOUS
                        : GraphicsStatus.FANCY);
                minecraft.f_91060_.m_109818_();
                ElarisConfig.UpscalerMethod[] methods = {
                        ElarisConfig.UpscalerMethod.OFF,
                        ElarisConfig.UpscalerMethod.ESS_PERFORMANCE,
                        ElarisConfig.UpscalerMethod.ESS_QUALITY,
                        ElarisConfig.UpscalerMethod.FSR31,
                        ElarisConfig.UpscalerMethod.DLSS,
                        ElarisConfig.UpscalerMethod.ESS_PERFORMANCE,
                        ElarisConfig.UpscalerMethod.OFF,
                        ElarisConfig.UpscalerMethod.OFF,
                        ElarisConfig.UpscalerMethod.ESS_PERFORMANCE,
                        ElarisConfig.UpscalerMethod.ESS_QUALITY
                };
                ElarisConfig.setAdvancedExperimentalModeEnabled(true);
                ElarisConfig.setUpscalerMethod(methods[group]);
                ElarisConfig.CLIENT.essPreset.set(ElarisConfig.EssPreset.PERFORMANCE);
                ElarisConfig.CLIENT.waterEnabled.set(group != 5 && group != 6);
                ElarisConfig.save();
                QualityConfigReload.invalidate();
                SpatialSuperResolution.onConfigChanged();
            }
            // The view uses yaw 180 and pitch 27 for phase ticks below 80, and yaw 164 and pitch
            // 37 after that. Each screenshot therefore uses one of the two views: phase 70 the
            // first, phase 130 the second.
            minecraft.f_91074_.m_146922_((ticks - 120) % 140 < 80 ? 180.0F : 164.0F);
            // f_19859_ and f_19860_ are set to the angles just applied, so each pair of fields
            // holds the same value.
            minecraft.f_91074_.f_19859_ = minecraft.f_91074_.m_146908_();
            minecraft.f_91074_.m_146926_((ticks - 120) % 140 < 80 ? 27.0F : 37.0F);
            minecraft.f_91074_.f_19860_ = minecraft.f_91074_.m_146909_();
            if (((ticks - 120) % 140 == 70) || ((ticks - 120) % 140 == 130)) {
                // Example: tick 330 gives phase 70 in group 1, so the file is mob-1-0.png; tick
                // 390 gives phase 130 and mob-1-1.png.
                String name = "mob-" + group + "-" + ((ticks - 120) % 140 == 70 ? 0 : 1);
                ComparisonCaptureHandler.saveScreenshotDirect(new File("screenshots/" + name + ".png"));
                System.out.println("[MobCheck] " + name + " method="
                        + ElarisConfig.getUpscalerMethod() + " graphics="
                        + minecraft.f_91066_.m_232060_().m_231551_()
                        + " water=" + ElarisConfig.CLIENT.waterEnabled.get()
                        + " cameraY=" + minecraft.f_91063_.m_109153_().m_90583_().f_82480_
                        + " sdk=" + VulkanWorldModule.state() + " api="
                        + VulkanWorldModule.activeApi() + " GL errors=" + errors);
            }
        }
        // This is ten ticks after the last group ends at 1519.
        if (ticks == 1_530) {
            System.out.println("[MobCheck] COMPLETED GL errors=" + errors);
            minecraft.m_91395_();
        }
    }
}
