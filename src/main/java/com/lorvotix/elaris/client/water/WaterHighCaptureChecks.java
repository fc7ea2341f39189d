/*
 * Runs a scripted, tick-driven end-to-end check of frame generation and High water quality, and
 * does nothing unless the system property elaris.waterFgTest is true. The client-tick handler
 * advances the shared tick counter. At fixed ticks it changes config, builds a test scene on the
 * server thread, moves the player, writes screenshots and asserts conditions through require. The
 * render-tick handler counts synthetic, High-water and underwater frames and fails on any GL
 * error. The render-stage handler adds a timed GPU compute load during ticks 50-209 and a 20 ms
 * CPU spin during ticks 430-519. A failed require sets failed, which stops the render and tick
 * handlers.
 */
package com.lorvotix.elaris.client.water;

import com.lorvotix.elaris.client.pipeline.EffectTarget;
import com.lorvotix.elaris.client.pipeline.QualityConfigReload;
import com.lorvotix.elaris.client.pipeline.TextureBindingState;
import com.lorvotix.elaris.client.temporal.SpatialSuperResolution;
import com.lorvotix.elaris.client.temporal.TemporalFrameSystem;
import com.lorvotix.elaris.config.ElarisConfig;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLDebugMessageCallback;

import static org.lwjgl.opengl.GL43.*;

/// Automated release check for High water inside the complete screen-space pipeline.
@Mod.EventBusSubscriber(modid = "elaris", value = Dist.CLIENT)
public final class WaterHighCaptureChecks {
	/**
	 * Read once at class load; when false, every handler and beforeWater return without acting.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("elaris.waterFgTest");
	/**
	 * Set by the elaris.waterOnlyTest property: after setup the counter jumps to 209, which skips
	 * the generation phase and its GPU load. The generation check at tick 210 is waived and the
	 * run finishes at tick 430.
	 */
	private static final boolean WATER_ONLY = Boolean.getBoolean("elaris.waterOnlyTest");
	private static boolean loaded;
	/**
	 * Set only by require; the render and client-tick handlers return early once it is true.
	 */
	private static boolean failed;
	/**
	 * Step clock for the whole script, raised only past the in-world guard in tick. It is
	 * decremented at ticks 270 and 280 to hold a step.
	 */
	private static int ticks;
	/**
	 * Counts every debug message of error type, whether or not it was printed; any nonzero value
	 * fails the next in-world render frame.
	 */
	private static int errors;
	private static int generated;
	private static int highFrames;
	private static int underwaterFrames;
	/**
	 * Synthetic frames seen from tick 430 onward, the CPU-bound phase, counted apart from the
	 * run-wide total in generated.
	 */
	private static int cpuGenerated;
	/**
	 * Sum of scanned water columns over frames in ticks 280-289; divided by stationaryFrames at
	 * tick 290 to log an average per frame.
	 */
	private static long stationaryScans;
	private static int stationaryFrames;
	/**
	 * Retries spent holding tick 270 or 280; ++roofWait < 80 allows up to 79 held ticks before the
	 * require decides.
	 */
	private static int roofWait;
	private static boolean sourceSaved;
	private static boolean shoreSourceSaved;
	/**
	 * Created once on the first render tick and kept in this field for the rest of the run.
	 */
	private static GLDebugMessageCallback debug;
	/**
	 * Zero until initialiseLoad runs on the first frame of the GPU-load window.
	 */
	private static int loadProgram;
	private static int loadBuffer;
	private static int query;
	/**
	 * Loop count of the load shader; starts at 30,000 and is rescaled after each timing result,
	 * clamped to 1,000-2,000,000.
	 */
	private static int iterations = 30_000;
	/**
	 * True while the single timer query awaits its result; no new measurement begins until it is
	 * read.
	 */
	private static boolean pending;
	private static double loadMillis;

	/**
	 * Runs once, for the first title screen initialised while enabled. It hides the GLFW window
	 * and passes the screen and the "Release Test" string on to start the run.
	 */
	@SubscribeEvent
	public static void screen(ScreenEvent.Init.Post event) {
		if (!ENABLED || loaded || !(event.getScreen() instanceof TitleScreen)) return;
		loaded = true;
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91066_.f_92126_ = false;
		GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
		mc.m_231466_().m_233133_(event.getScreen(), "Release Test");
	}

	/**
	 * Per-frame checks at the END phase. The debug callback is installed before the in-world
	 * guard, so errors raised while still in menus are also counted.
	 */
	@SubscribeEvent
	public static void render(TickEvent.RenderTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END || failed) return;
		Minecraft mc = Minecraft.m_91087_();
		if (debug == null) {
			debug = GLDebugMessageCallback.create((source, type, id, severity, length, message, user) -> {
				// Only error-type messages count. The first seven print a stack trace; synchronous
				// debug output makes the callback run inside the failing GL call, so the trace
				// shows its Java caller.
				if (type == GL_DEBUG_TYPE_ERROR && ++errors < 8) {
					System.err.println("[WaterFgCheck] " + GLDebugMessageCallback.getMessage(length, message));
					new Exception("GPU caller").printStackTrace();
				}
			});
			glEnable(GL_DEBUG_OUTPUT);
			glEnable(GL_DEBUG_OUTPUT_SYNCHRONOUS);
			glDebugMessageCallback(debug, 0L);
		}
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
		if (TemporalFrameSystem.isSyntheticThisFrame()) {
			generated++;
			// ticks is a client-tick count, so many render frames fall in each tick; frames from
			// 430 on feed the CPU-bound check at 520.
			if (ticks >= 430) cpuGenerated++;
		}
		if (WaterHighRenderer.active()) highFrames++;
		// During holds at 280 the counter sits at 279 between client ticks, so this window opens
		// only once the roof check has passed.
		if (WaterHighRenderer.active() && ticks >= 280 && ticks < 290) {
			stationaryScans += WaterHighRenderer.bodies().lastScannedColumns();
			stationaryFrames++;
		}
		if (UnderwaterRenderer.prepared()) underwaterFrames++;
		require(mc.m_91385_() instanceof MainTarget, "FG left an endpoint as the main target");
		// glGetError catches errors that produced no debug message.
		require(errors == 0 && glGetError() == GL_NO_ERROR, "OpenGL error in integrated water/FG frame");
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END || failed) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
		// Counted only after the same guard as render, so steps advance only while that guard
		// passes.
		ticks++;
		// One-time setup: options are set, every other effect is turned off so only water and
		// frame generation are exercised, the config is saved and reloaded, and the scene is
		// queued on the server thread.
		if (ticks == 1) {
			mc.f_91066_.f_92062_ = true;
			mc.f_91066_.f_92126_ = false;
			mc.f_91066_.m_232035_().m_231514_(260);
			mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FANCY);
			mc.f_91060_.m_109818_();
			mc.f_91066_.m_231817_().m_231514_(false);
			mc.m_91268_().m_85409_(false);
			ElarisConfig.setAdvancedExperimentalModeEnabled(true);
			ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.OFF);
			ElarisConfig.CLIENT.blockLightTestEnabled.set(false);
			ElarisConfig.CLIENT.waterEnabled.set(false);
			ElarisConfig.CLIENT.essFgEnabled.set(false);
			ElarisConfig.CLIENT.upscalingAutoByFrameTime.set(false);
			ElarisConfig.CLIENT.neoCpuShadowsEnabled.set(false);
			ElarisConfig.CLIENT.neoGpuVanillaEnabled.set(false);
			ElarisConfig.CLIENT.gpuShadowsEnabled.set(false);
			ElarisConfig.CLIENT.rtxEnabled.set(false);
			ElarisConfig.CLIENT.skyLightEnabled.set(false);
			ElarisConfig.CLIENT.skyEntityShadowsEnabled.set(false);
			ElarisConfig.CLIENT.gtaoEnabled.set(false);
			ElarisConfig.CLIENT.materialSsrEnabled.set(false);
			ElarisConfig.CLIENT.kawaseBloomEnabled.set(false);
			ElarisConfig.CLIENT.fogEnabled.set(false);
			ElarisConfig.CLIENT.fogCelestialScatteringEnabled.set(false);
			ElarisConfig.CLIENT.skyGodRaysEnabled.set(false);
			ElarisConfig.CLIENT.skyVolumetricGodRaysEnabled.set(false);
			ElarisConfig.CLIENT.cloudsEnabled.set(false);
			ElarisConfig.CLIENT.antiAliasingMode.set(ElarisConfig.AntiAliasingMode.OFF);
			ElarisConfig.CLIENT.pbrMode.set(ElarisConfig.PbrMode.OFF);
			ElarisConfig.CLIENT.tonemapEnabled.set(false);
			ElarisConfig.save();
			QualityConfigReload.invalidate();
			mc.m_91391_();
			// World edits run on the server thread through execute, so they reach the client some
			// ticks later; later steps are spaced to allow for this.
			mc.m_91092_().execute(() -> {
				ServerLevel world = mc.m_91092_().m_129783_();
				world.m_8615_(4_000L);
				world.m_8606_(60_000, 0, false, false);
				world.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, mc.m_91092_());
				world.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, mc.m_91092_());
				// Main basin over x 1120-1168, z 1630-1680. Floor y 98 is striped by (x + z) % 4 <
				// 2, e.g. (1121,1631) sum 2752 gives f_50062_ and (1123,1631) gives f_50069_. The
				// border ring is f_50069_ up to y 104, the inside is filled with f_49990_ to y
				// 104, and f_50016_ is above.
				for (int x = 1120; x <= 1168; x++) for (int z = 1630; z <= 1680; z++) for (int y = 98; y <= 112; y++) {
					boolean wall = x == 1120 || x == 1168 || z == 1630 || z == 1680;
					Block block = y == 98 ? (((x + z) % 4 < 2) ? Blocks.f_50062_ : Blocks.f_50069_) : wall && y < 105 ? Blocks.f_50069_ : y < 105 ? Blocks.f_49990_ : Blocks.f_50016_;
					world.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
				}
				// A 5x5 pillar at x 1138-1142, z 1655-1659 rising to y 105, one block above the
				// fill.
				for (int x = 1138; x < 1143; x++) for (int z = 1655; z < 1660; z++) for (int y = 99; y <= 105; y++)
					world.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
				// A slab at y 106; the deep-shaft loop below later replaces it for x up to 1157,
				// leaving the x = 1158 row.
				for (int x = 1150; x < 1159; x++) for (int z = 1640; z < 1651; z++)
					world.m_7731_(new BlockPos(x, 106, z), Blocks.f_50069_.m_49966_(), 3);
				// Removes tagged entities left by an earlier run, so repeats do not stack copies.
				for (var existing : world.m_8583_()) {
					if (existing.m_19880_().contains("elaris-water-regression")) existing.m_146870_();
				}
				var forms = new EntityType<?>[] { EntityType.f_20480_, EntityType.f_20559_, EntityType.f_20490_, EntityType.f_20556_ };
				// Four entities in a row at x 1141, 1143, 1145, 1147, y 102.8, inside the fill;
				// each gets the regression tag, and mobs get the extra calls.
				for (int i = 0; i < forms.length; i++) {
					var entity = forms[i].m_20615_(world);
					entity.m_6034_(1141 + i * 2, 102.8, 1670.0);
					entity.m_20242_(true);
					entity.m_20331_(true);
					entity.m_20049_("elaris-water-regression");
					if (entity instanceof Mob living) {
						living.m_21557_(true);
						living.m_21530_();
					}
					world.m_7967_(entity);
				}
				// Deep shaft over x 1147-1157, z 1640-1651 cutting through the basin floor. It has
				// f_50062_ at y 69, fill from y 70 to 104 (35 blocks) and f_50016_ at y 105-106.
				for (int x = 1147; x <= 1157; x++) for (int z = 1640; z <= 1651; z++)
					for (int y = 69; y <= 106; y++) world.m_7731_(new BlockPos(x, y, z), (y == 69 ? Blocks.f_50062_ : y < 105 ? Blocks.f_49990_ : Blocks.f_50016_).m_49966_(), 3);
				// Enclosed pond: f_50062_ up to y 101, a single fill layer at y 102 inside
				// f_50069_ walls, and a full f_50069_ layer at y 106. The tick-310 camera at
				// (1159, 103, 1671) sits between that layer and the fill.
				for (int x = 1156; x <= 1163; x++) for (int z = 1665; z <= 1673; z++) for (int y = 99; y <= 107; y++) {
					boolean wall = x == 1156 || x == 1163 || z == 1665 || z == 1673;
					Block block = y <= 101 ? Blocks.f_50062_ : y == 106 ? Blocks.f_50069_ : wall && y <= 105 ? Blocks.f_50069_ : y == 102 ? Blocks.f_49990_ : Blocks.f_50016_;
					world.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
				}
				for (int x = 1121; x <= 1136; x++) for (int z = 1662; z <= 1679; z++) {
					// Shore slope, falling one block per step east of x 1126 and per step north of
					// z 1667. E.g. (1126,1667) gives 107, (1130,1667) gives 103, below the fill
					// top, and (1136,1662) gives 92, so nothing is placed.
					int top = 107 - Math.max(0, x - 1126) - Math.max(0, 1667 - z);
					for (int y = 99; y <= Math.min(top, 107); y++)
						world.m_7731_(new BlockPos(x, y, z), Blocks.f_50062_.m_49966_(), 3);
				}
				// Places the player with the same call that teleport uses, at the tick-290
				// viewpoint; a missing player skips this silently.
				ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
				if (player != null) {
					player.m_143403_(GameType.SPECTATOR);
					player.m_8999_(world, 1144.0, 108.0, 1677.0, 180.0F, 28.0F);
				}
			});
			System.out.println("[WaterFgCheck] isolated scene initialised; natural FG activation, no forced flags");
			// The next tick raises this to 210, so the frame-generation phase never runs.
			if (WATER_ONLY) ticks = 209;
		}
		// Frame generation turns on at the same tick the GPU load starts, so any generation
		// happens under that load.
		if (ticks == 50) {
			ElarisConfig.CLIENT.essFgEnabled.set(true);
			TemporalFrameSystem.onConfigChanged();
		}
		if (ticks > 60 && ticks < 210 && ticks % 20 == 0) {
			System.out.println("[WaterFgCheck] FG status=" + TemporalFrameSystem.statusKey()
				+ ", real=" + TemporalFrameSystem.realFps()
				+ ", generated=" + TemporalFrameSystem.generatedFps()
				+ ", observed=" + generated
				+ ", load ms=" + loadMillis
				+ ", " + TemporalFrameSystem.timingDiagnostics());
		}
		// More than 100 synthetic frames must have been seen by now, unless WATER_ONLY. Frame
		// generation then goes off and High water with SSR, caustics and sky is enabled and
		// reloaded.
		if (ticks == 210) {
			require(WATER_ONLY || generated > 100, "ESS FG did not sustain automatic generation under a GPU-bound load");
			ElarisConfig.CLIENT.essFgEnabled.set(false);
			TemporalFrameSystem.onConfigChanged();
			ElarisConfig.CLIENT.waterEnabled.set(true);
			ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.HIGH);
			ElarisConfig.CLIENT.waterSsrEnabled.set(true);
			ElarisConfig.CLIENT.waterCausticsEnabled.set(true);
			ElarisConfig.CLIENT.skyEnabled.set(true);
			ElarisConfig.save();
			QualityConfigReload.invalidate();
			mc.m_91391_();
			System.out.println("[WaterFgCheck] automatic FG passed; starting High water");
		}
		if (ticks == 230) {
			// Reapplies the High water settings and invalidates again, this time without the
			// reload call used at 210.
			ElarisConfig.CLIENT.waterEnabled.set(true);
			ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.HIGH);
			ElarisConfig.save();
			QualityConfigReload.invalidate();
		}
		if (ticks >= 240 && ticks <= 280 && ticks % 20 == 0) System.out.println("[WaterFgCheck] High=" + WaterHighRenderer.reason()
			+ " frames=" + highFrames
			+ " quality=" + ElarisConfig.CLIENT.waterQuality.get()
			+ " enabled=" + ElarisConfig.CLIENT.waterEnabled.get());
		// Places f_50069_ at (1146, 107, 1667), above the basin column that cachedSky samples.
		if (ticks == 260) setTestRoof(true);
		// Holding works by undoing this tick's increment: ticks-- and return, so the next client
		// tick lands on 270 again until the sample reads 0 or the retries run out.
		if (ticks == 270) {
			float sky = cachedSky(1146, 1667);
			// Hold this tick until the roof change reaches the cached sky texture.
			if (sky != 0.0F && ++roofWait < 80) {
				ticks--;
				return;
			}
			require(sky == 0.0F, "Block update did not invalidate cached water sunlight; client="
				+ mc.f_91073_.m_8055_(new BlockPos(1146, 107, 1667)) + ", sky=" + sky
				+ ", camera=" + mc.f_91063_.m_109153_().m_90583_());
			// Removes the roof block; tick 280 then waits the same way for the sample to return to
			// 1.
			setTestRoof(false);
			roofWait = 0;
		}
		if (ticks == 280) {
			float sky = cachedSky(1146, 1667);
			if (sky != 1.0F && ++roofWait < 80) {
				ticks--;
				return;
			}
			require(sky == 1.0F, "Removing the roof did not restore cached water sunlight; client="
				+ mc.f_91073_.m_8055_(new BlockPos(1146, 107, 1667)));
		}
		if (ticks == 290) {
			// Math.max(1, ...) keeps the average at 0.0 rather than NaN when no stationary frame
			// was counted.
			System.out.println("[WaterFgCheck] stable water scanned columns/frame="
				+ ((double) stationaryScans / Math.max(1, stationaryFrames)));
		}
		if (ticks == 290) {
			// Each capture below is followed by a queued teleport, giving the next viewpoint
			// several ticks to reach the client before its own capture.
			require(WaterHighRenderer.active() && highFrames > 20, "High water did not stay active: " + WaterHighRenderer.reason());
			require(WaterTerrainSnapshot.texture() != 0, "Water background was not captured before entities");
			capture("high-above.png");
			teleport(1144.0, 105.5, 1676.0, 180.0F, 45.0F);
		}
		if (ticks == 300) {
			capture("high-mobs.png");
			teleport(1152.0, 108.0, 1650.0, 180.0F, 78.0F);
		}
		if (ticks == 310) {
			capture("high-deep.png");
			teleport(1159.0, 103.0, 1671.0, 180.0F, 40.0F);
		}
		if (ticks == 320) {
			capture("high-pond.png");
			// Sets this option to 70 for the shore shots; tick 335 sets it back to 110.
			mc.f_91066_.m_231837_().m_231514_(70);
			teleport(1127.8, 106.5, 1674.0, -90.0F, 58.0F);
		}
		if (ticks > 320 && ticks <= 330) {
			// Reasserts yaw -90 and pitch 58, the teleport values, on the client player each tick
			// through tick 330 so the shore view stays fixed for the capture.
			mc.f_91074_.m_146922_(-90.0F);
			mc.f_91074_.f_19859_ = -90.0F;
			mc.f_91074_.m_146926_(58.0F);
			mc.f_91074_.f_19860_ = 58.0F;
		}
		if (ticks == 330) {
			capture("high-shore.png");
			System.out.println("[WaterFgCheck] shore camera=" + mc.f_91063_.m_109153_().m_90583_());
			teleport(1127.8, 106.5, 1667.0, -45.0F, 60.0F);
		}
		if (ticks > 330 && ticks <= 335) {
			// Same hold for the corner view, yaw -45 and pitch 60, through tick 335.
			mc.f_91074_.m_146922_(-45.0F);
			mc.f_91074_.f_19859_ = -45.0F;
			mc.f_91074_.m_146926_(60.0F);
			mc.f_91074_.f_19860_ = 60.0F;
		}
		if (ticks == 335) {
			capture("high-shore-corner.png");
			mc.f_91066_.m_231837_().m_231514_(110);
			teleport(1146.0, 101.0, 1667.0, 180.0F, -12.0F);
		}
		if (ticks == 340) {
			// underwaterFrames counts every prepared frame since the start, so this checks that
			// more than 20 occurred by tick 340.
			require(underwaterFrames > 20, "Underwater pass did not activate");
			capture("high-underwater.png");
			// Resizes the window through GLFW; tick 405 checks that High underwater survived this
			// resize and the reload at 365.
			GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 963, 543);
		}
		// Subtracts the player's m_20192_() value from y so that the offset point, not the
		// position, sits at 105.1, just above the fill's top face at 105.
		if (ticks == 345) teleport(1146.0, 105.1 - mc.f_91074_.m_20192_(), 1667.0, 180.0F, 0.0F);
		if (ticks == 355) {
			// The vanilla fog type must read NONE while underwater optics are still prepared.
			require(mc.f_91063_.m_109153_().m_167685_() == FogType.NONE && UnderwaterRenderer.prepared(),
				"Moving waterline did not prepare optics above the vanilla fluid boundary");
			capture("high-waterline.png");
			// 104.88 puts the same offset point just below the fill surface at 105.
			teleport(1146.0, 104.88 - mc.f_91074_.m_20192_(), 1667.0, 180.0F, 0.0F);
		}
		if (ticks == 360) {
			require(UnderwaterRenderer.prepared(), "Wave crossing lost underwater optics");
			capture("high-surface-crossing.png");
			teleport(1146.0, 104.88 - mc.f_91074_.m_20192_(), 1667.0, 205.0F, 6.0F);
		}
		if (ticks == 363) {
			capture("high-moving-surface.png");
			teleport(1146.0, 101.0, 1667.0, 180.0F, -12.0F);
		}
		if (ticks == 365) {
			mc.m_91391_();
			System.out.println("[WaterFgCheck] resource reload underwater");
		}
		if (ticks == 405) {
			require(WaterHighRenderer.active() && UnderwaterRenderer.prepared(), "Resize/reload did not restore High underwater");
			// Switches graphics to FABULOUS and repeats the m_109818_ call from tick 1.
			mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FABULOUS);
			mc.f_91060_.m_109818_();
			teleport(1144.0, 105.5, 1676.0, 180.0F, 45.0F);
		}
		if (ticks == 412) {
			capture("high-mobs-fabulous.png");
			mc.f_91066_.m_231837_().m_231514_(70);
			teleport(1127.8, 106.5, 1674.0, -90.0F, 58.0F);
		}
		if (ticks > 412 && ticks <= 420) {
			mc.f_91074_.m_146922_(-90.0F);
			mc.f_91074_.f_19859_ = -90.0F;
			mc.f_91074_.m_146926_(58.0F);
			mc.f_91074_.f_19860_ = 58.0F;
		}
		if (ticks == 420) {
			require(WaterHighRenderer.active() && WaterTerrainSnapshot.texture() != 0,
				"Fabulous lost the water terrain background");
			capture("high-shore-fabulous.png");
			mc.f_91066_.m_231837_().m_231514_(110);
			// Dropping to STANDARD quality must release High resources, which tick 430 asserts.
			ElarisConfig.CLIENT.waterQuality.set(ElarisConfig.WaterQuality.STANDARD);
			QualityConfigReload.invalidate();
		}
		if (ticks == 430) {
			require(!WaterHighRenderer.active() && !UnderwaterRenderer.prepared(), "Standard water retained High fog or resources");
			if (WATER_ONLY) {
				finish();
				return;
			}
			// Starts the CPU-bound phase; from now until tick 520 the load handler spins 20 ms per
			// frame.
			ElarisConfig.setUpscalerMethod(ElarisConfig.UpscalerMethod.ESS_QUALITY);
			ElarisConfig.CLIENT.essFgEnabled.set(true);
			SpatialSuperResolution.onConfigChanged();
			System.out.println("[WaterFgCheck] starting natural ESS+FG with a controlled render-thread delay");
		}
		if (ticks >= 450 && ticks < 520 && ticks % 20 == 0) System.out.println("[WaterFgCheck] CPU+ESS FG=" + TemporalFrameSystem.statusKey()
			+ ", generated=" + cpuGenerated + ", " + TemporalFrameSystem.timingDiagnostics());
		if (ticks == 520) {
			require(cpuGenerated > 40, "ESS+FG failed under a CPU-bound frame-pair budget");
			finish();
		}
	}

	/**
	 * Prints the counters and ends with the same client call that require makes on failure.
	 */
	private static void finish() {
		System.out.println("[WaterFgCheck] PASS generated=" + generated
			+ ", CPU+ESS generated=" + cpuGenerated
			+ ", high=" + highFrames + ", underwater=" + underwaterFrames
			+ ", GL errors=" + errors);
		Minecraft.m_91087_().m_91395_();
	}

	/**
	 * Saves images at most once per window, while water is being drawn. The shore source is taken
	 * in ticks 324-329, before the tick-330 capture. The mobs source and terrain background are
	 * taken in ticks 294-299, between the tick-290 teleport and the tick-300 capture.
	 */
	public static void beforeWater() {
		if (ENABLED && !shoreSourceSaved && ticks >= 324 && ticks <= 329) {
			shoreSourceSaved = true;
			// try-with-resources runs the TextureBindingState's close even when capture throws.
			try (TextureBindingState textures = new TextureBindingState()) {
				capture("high-shore-source.png");
			}
		}
		// Placed after the shore branch so sourceSaved cannot block the shore capture.
		if (!ENABLED || sourceSaved || ticks < 294 || ticks > 299) return;
		sourceSaved = true;
		try (TextureBindingState textures = new TextureBindingState()) {
			// This capture also creates the screenshots directory, which the background write
			// below relies on.
			capture("high-mobs-source.png");
			EffectTarget background = WaterTerrainSnapshot.targetForChecks();
			require(background != null, "Missing terrain background during water draw");
			try (NativeImage image = Screenshot.m_92279_(background)) {
				image.m_85056_(Path.of("screenshots", "high-mobs-background.png").toFile());
			} catch (IOException failure) {
				throw new IllegalStateException(failure);
			}
		}
	}

	/**
	 * Changes one block on the server thread with flag 3, as in the scene build; the client sees
	 * it some ticks later.
	 */
	private static void setTestRoof(boolean roof) {
		Minecraft mc = Minecraft.m_91087_();
		mc.m_91092_().execute(() -> mc.m_91092_().m_129783_()
			.m_7731_(new BlockPos(1146, 107, 1667), (roof ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3));
	}

	/**
	 * Reads all of level 0 of the bodies texture array as RGBA floats. 131,072 floats hold 32,768
	 * texels, two 128x128 layers. For (1146, 1667), x & 0x7f is 122 and z & 0x7f is 3, so the
	 * index is (16384 + 384 + 122) * 4 + 1 = 67,561.
	 */
	private static float cachedSky(int x, int z) {
		float[] values = new float[131072];
		try (WaterGpu.State state = new WaterGpu.State()) {
			glBindTexture(GL_TEXTURE_2D_ARRAY, WaterHighRenderer.bodies().texture());
			glGetTexImage(GL_TEXTURE_2D_ARRAY, 0, GL_RGBA, GL_FLOAT, values);
		}
		// Second 128x128 layer, green channel.
		return values[(16384 + (z & 0x7f) * 128 + (x & 0x7f)) * 4 + 1];
	}

	/**
	 * Queued on the server thread and returns at once; the move reaches the client later, and a
	 * missing server player leaves the position unchanged.
	 */
	private static void teleport(double x, double y, double z, float yaw, float pitch) {
		Minecraft mc = Minecraft.m_91087_();
		mc.m_91092_().execute(() -> {
			ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(mc.f_91074_.m_20148_());
			if (player != null) player.m_8999_(mc.m_91092_().m_129783_(), x, y, z, yaw, pitch);
		});
	}

	/**
	 * Saves the current main render target under screenshots, creating the directory if needed. An
	 * IOException becomes IllegalStateException, which, unlike require, does not set failed.
	 */
	private static void capture(String name) {
		try {
			Path path = Path.of("screenshots", name);
			Files.createDirectories(path.getParent());
			try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
				image.m_85056_(path.toFile());
			}
		} catch (IOException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Drives two load phases at the AFTER_PARTICLES stage: a CPU spin for ticks 430-519, then
	 * returns; a GPU compute load for ticks 50-209 on real frames only.
	 */
	@SubscribeEvent
	public static void load(RenderLevelStageEvent event) {
		if (ENABLED && ticks >= 430 && ticks < 520 && event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			// Busy-wait 20 ms per frame to make the render thread CPU-bound.
			long until = System.nanoTime() + 20_000_000L;
			while (System.nanoTime() < until) Thread.onSpinWait();
			return;
		}
		if (!ENABLED || ticks < 50 || ticks >= 210 || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
			|| TemporalFrameSystem.isSyntheticThisFrame()) return;
		if (loadProgram == 0) initialiseLoad();
		// Polls availability first, so reading the result never stalls the frame.
		if (pending && glGetQueryObjecti(query, GL_QUERY_RESULT_AVAILABLE) != 0) {
			long nanos = glGetQueryObjectui64(query, GL_QUERY_RESULT);
			pending = false;
			// Kept for the status log. The rescale ratio is clamped to 0.7-1.3: 50 ms gives 0.5,
			// clamped to 0.7, so 30,000 becomes 21,000; 10 ms gives 2.5, clamped to 1.3, so 30,000
			// becomes 39,000.
			loadMillis = nanos / 1_000_000.0;
			// Scale the workload toward about 25 ms of measured GPU time.
			if (nanos > 0L) iterations = (int) Math.max(1_000.0, Math.min(2_000_000.0,
				iterations * Math.max(0.7, Math.min(1.3, 25_000_000.0 / nanos))));
		}
		// Saves the program and both buffer bindings that this dispatch changes, so the frame's
		// own state is put back afterwards.
		int old = GL43.glGetInteger(GL_CURRENT_PROGRAM);
		int buffer = GL43.glGetInteger(GL_SHADER_STORAGE_BUFFER_BINDING);
		int indexed = GL43.glGetIntegeri(GL_SHADER_STORAGE_BUFFER_BINDING, 6);
		GlStateManager._glUseProgram(loadProgram);
		glUniform1i(glGetUniformLocation(loadProgram, "Iterations"), iterations);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 6, loadBuffer);
		// A new timing starts only when no query is in flight, so the single query object is never
		// reused while pending.
		boolean measure = !pending;
		if (measure) glBeginQuery(GL_TIME_ELAPSED, query);
		// 512 groups of 64 give 32,768 invocations, one uint each in the 131,072-byte buffer.
		glDispatchCompute(512, 1, 1);
		if (measure) { glEndQuery(GL_TIME_ELAPSED); pending = true; }
		GL43.glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);
		// glBindBufferBase also sets the generic binding, so the indexed slot is restored first
		// and the generic binding after it.
		GL43.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 6, indexed);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, buffer);
		GlStateManager._glUseProgram(old);
	}

	/**
	 * Builds the GPU load: a compute shader that runs a shift-and-multiply mix Iterations times
	 * per invocation and writes the result to binding 6, so the loop's output is used. The
	 * 32,768-uint buffer is allocated with the generic binding saved and restored.
	 */
	private static void initialiseLoad() {
		int shader = GL43.glCreateShader(GL_COMPUTE_SHADER);
		GL43.glShaderSource(shader, "#version 430\nlayout(local_size_x=64)in;layout(std430,binding=6)buffer B{uint values[];};uniform int Iterations;"
			+ "void main(){uint id=gl_GlobalInvocationID.x;uint n=id+uint(Iterations);for(int i=0;i<Iterations;i++){n^=n>>13;n*=1597334677u;n^=n<<7;}values[id]=n;}");
		GL43.glCompileShader(shader);
		require(GL43.glGetShaderi(shader, GL_COMPILE_STATUS) != 0, "GPU-load shader failed");
		loadProgram = GL43.glCreateProgram();
		GL43.glAttachShader(loadProgram, shader);
		GL43.glLinkProgram(loadProgram);
		// Deleting after linking frees only the shader handle; the linked program keeps its code.
		GL43.glDeleteShader(shader);
		int old = GL43.glGetInteger(GL_SHADER_STORAGE_BUFFER_BINDING);
		loadBuffer = GL43.glGenBuffers();
		GL43.glBindBuffer(GL_SHADER_STORAGE_BUFFER, loadBuffer);
		GL43.glBufferData(GL_SHADER_STORAGE_BUFFER, 512L * 64 * 4, GL43.GL_DYNAMIC_DRAW);
		GL43.glBindBuffer(GL_SHADER_STORAGE_BUFFER, old);
		query = GL43.glGenQueries();
	}

	/**
	 * Sets failed before throwing, so the render and tick handlers stop even if the exception is
	 * caught elsewhere.
	 */
	private static void require(boolean value, String message) {
		if (!value) {
			failed = true;
			System.err.println("[WaterFgCheck] FAIL " + message);
			Minecraft.m_91087_().m_91395_();
			throw new IllegalStateException(message);
		}
	}
}
