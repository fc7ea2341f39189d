/*
 * Renders a chain of R32F depth reductions from a render target's depth texture into the mip
 * levels of one owned texture, which callers read through texture() up to maxLevel(). build first
 * draws level 0 as a same-size copy (Reduce 0). For each higher level it samples only the previous
 * level and draws into the next, using attach to point the owned framebuffer's colour attachment
 * at that mip and limitSampling to narrow the base and max level. The texture, the count of
 * allocated mips and the MipView are static and reused across builds until the source size changes
 * or release is called.
 */
package com.lorvotix.elaris.client.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** Builds and owns a hierarchical depth mip chain. */
public final class ScreenDepthPyramid {
    private static EffectTarget target;
    /**
     * Mip levels written by the latest build; reported to callers only once hierarchical is true.
     */
    private static int levels;
    /**
     * Highest mip already given storage by glTexImage2D; higher levels are allocated on demand and
     * kept until release.
     */
    private static int allocatedLevels;
    /**
     * False while a build runs and when only level 0 was written, so maxLevel reports 0 then.
     */
    private static boolean hierarchical;
    /**
     * One RenderTarget shell reused for every mip, pointed at the owned texture with per-level
     * sizes.
     */
    private static final MipView view = new MipView();

    private ScreenDepthPyramid() {
    }

    public static int texture() {
        return target == null ? 0 : target.m_83975_();
    }

    public static int maxLevel() {
        return hierarchical ? levels : 0;
    }

    /** Build the depth hierarchy from the source's depth texture; false when the shader or depth is missing. */
    public static boolean build(RenderTarget source, int requestedLevels) {
        ShaderInstance shader = ShaderManager.getScreenDepthShader();
        // A missing shader or a source without a positive depth texture id returns before any
        // state changes.
        if (shader == null || source.m_83980_() <= 0) return false;
        // Clamped to floor(log2) of the larger of f_83915_ and f_83916_, the last level still at
        // least one texel. Example: 1920 and 1080 give 31 - 21 = 10, so a request of 12 becomes
        // 10; a negative request becomes 0.
        int neededLevels = Math.min(
                Math.max(requestedLevels, 0),
                31 - Integer.numberOfLeadingZeros(Math.max(source.f_83915_, source.f_83916_))
        );
        // A size change frees the old target and resets allocatedLevels through release, so
        // storage is reallocated from mip 1 up.
        if (target == null || target.f_83915_ != source.f_83915_ || target.f_83916_ != source.f_83916_) {
            release();
            target = new EffectTarget(source.f_83915_, source.f_83916_, GL30.GL_R32F, GL11.GL_RED);
        }
        if (allocatedLevels < neededLevels) {
            try (TextureUploadState upload = new TextureUploadState()) {
                upload.bind(target.m_83975_());
                // Sizes halve per level with a floor of 1, e.g. 1920 >> 10 = 1 at level 10.
                for (int i = allocatedLevels + 1; i <= neededLevels; i++) {
                    GL30.glTexImage2D(GL11.GL_TEXTURE_2D, i, GL30.GL_R32F,
                            Math.max(1, source.f_83915_ >> i), Math.max(1, source.f_83916_ >> i),
                            0, GL11.GL_RED, GL11.GL_FLOAT, 0L);
                }
                allocatedLevels = neededLevels;
                // Nearest-mip, nearest-texel filtering, so each reduction reads stored values
                // rather than blends.
                GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_NEAREST_MIPMAP_NEAREST);
            }
        }
        levels = neededLevels;
        // Cleared up front so maxLevel reports 0 if a draw throws partway through.
        hierarchical = false;
        try (TextureBindingState binding = new TextureBindingState()) {
            try {
                // Level 0 pass: source depth is read through DepthSampler and written at the same
                // size.
                limitSampling(binding, 0, levels);
                shader.m_173350_("DepthSampler", source.m_83980_());
                ScreenEffectUniforms.integer(shader, "Reduce", 0);
                ScreenEffectUniforms.pair(shader, "SourceSize", source.f_83915_, source.f_83916_);
                ScreenEffectUniforms.pair(shader, "TargetSize", source.f_83915_, source.f_83916_);
                attach(0);
                FullscreenPass.draw(shader, view);
                if (levels > 0) {
                    for (int i = 1; i <= levels; i++) {
                        // Restricting base and max level to i - 1 lets the shader read the
                        // previous mip while mip i is the render destination, avoiding a
                        // read-write loop on one texture.
                        limitSampling(binding, i - 1, i - 1);
                        attach(i);
                        shader.m_173350_("DepthSampler", target.m_83975_());
                        ScreenEffectUniforms.integer(shader, "Reduce", 1);
                        ScreenEffectUniforms.pair(shader, "SourceSize",
                                Math.max(1, source.f_83915_ >> (i - 1)),
                                Math.max(1, source.f_83916_ >> (i - 1)));
                        // TargetSize comes from view, which attach just sized to mip i.
                        ScreenEffectUniforms.pair(shader, "TargetSize", view.f_83915_, view.f_83916_);
                        FullscreenPass.draw(shader, view);
                    }
                    hierarchical = true;
                }
                return true;
            } finally {
                // Restores full-range sampling, attachment 0 and the source target even after an
                // exception.
                limitSampling(binding, 0, levels);
                attach(0);
                source.m_83947_(true);
            }
        }
    }

    private static void attach(int mip) {
        // glFramebufferTexture2D changes whichever framebuffer is bound to GL_FRAMEBUFFER, so
        // target.m_83947_(false) runs first.
        target.m_83947_(false);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, target.m_83975_(), mip);
        view.f_83920_ = target.f_83920_;
        view.texture = target.m_83975_();
        // Both pairs of view size fields get the mip's size, e.g. mip 2 of 1920 is 480.
        view.f_83915_ = view.f_83917_ = Math.max(1, target.f_83915_ >> mip);
        view.f_83916_ = view.f_83918_ = Math.max(1, target.f_83916_ >> mip);
    }

    private static void limitSampling(TextureBindingState state, int min, int max) {
        state.bind(target.m_83975_());
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, min);
        GL30.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, max);
    }

    public static void release() {
        if (target != null) target.m_83930_();
        target = null;
        allocatedLevels = 0;
        levels = 0;
        hierarchical = false;
    }

    /**
     * m_83930_ does nothing here, and m_83975_ returns the texture field set by attach.
     */
    private static final class MipView extends RenderTarget {
        int texture;
        MipView() { super(false); }
        @Override public int m_83975_() { return texture; }
        @Override public void m_83930_() {}
    }
}
