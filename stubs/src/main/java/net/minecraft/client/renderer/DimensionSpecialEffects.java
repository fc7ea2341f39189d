package net.minecraft.client.renderer;

/** Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects: only the members Elaris uses. */
public abstract class DimensionSpecialEffects {
    private final boolean constantAmbientLight;

    /**
     * Takes only the ambient-light flag; the game's constructor also takes a cloud level, a ground
     * flag, a sky type and a forced-bright-lightmap flag.
     */
    protected DimensionSpecialEffects(boolean constantAmbientLight) {
        this.constantAmbientLight = constantAmbientLight;
    }

    public boolean m_108885_() {
        return constantAmbientLight;
    }

    /** Stand-in for DimensionSpecialEffects.OverworldEffects. */
    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(false);
        }
    }

    /** Stand-in for DimensionSpecialEffects.NetherEffects. */
    public static class NetherEffects extends DimensionSpecialEffects {
        public NetherEffects() {
            super(true);
        }
    }
}
