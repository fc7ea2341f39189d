/*
 * Draws a centered settings panel and turns left clicks on it into config changes, using the same
 * regions it draws: a master switch in the header, a row of tabs, the feature cards of the active
 * tab, and a footer button. Every layout offset is computed twice, once in the render helpers and
 * again in m_6375_, so a change to any position or size must be made in both places or clicks will
 * miss the drawn controls. A press on a slider track stores that option and its track geometry in
 * fields that m_7979_ keeps applying until m_6348_ clears them and saves. Toggle clicks save and
 * call ElarisShaderFeatures.refreshNow at once, and m_7379_ and m_7861_ both save and refresh as
 * well.
 */
package com.lorvotix.elaris.client.gui;

import com.lorvotix.elaris.client.pipeline.ElarisShaderFeatures;
import com.lorvotix.elaris.client.pipeline.Tonemap;
import com.lorvotix.elaris.config.ElarisConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Custom-drawn configuration screen for shader settings.
 * Presents tabs of feature cards with toggles, choice selectors
 * and draggable sliders.
 */
public final class ElarisConfigScreen extends Screen {

    // ---- Mod Aesthetic Color Palette ----
    private static final int COLOR_BG_PANEL = 0xEE0D131F;         // Dark panel background
    private static final int COLOR_BORDER_DEFAULT = 0x3038BDF8;   // Subtle border color
    private static final int COLOR_ACCENT_CYAN = 0xFF00E5FF;      // Cyan highlight
    private static final int COLOR_TEXT_PRIMARY = 0xFFF1F5F9;     // Primary text color
    private static final int COLOR_TEXT_MUTED = 0xFF94A3B8;       // Muted text
    private static final int COLOR_PILL_OFF = 0xFF334155;         // Off toggle color

    /**
     * Screen handed to f_96541_.m_91152_ in m_7379_, so closing through that path returns here.
     */
    private final Screen parent;
    /**
     * Built once for each screen instance; list order fixes both the left-to-right tab order and
     * the index stored in activeTabIndex.
     */
    private final List<ConfigScreenModel.Tab> tabs = ConfigScreenModel.createTabs();
    /**
     * Starts on the first tab and is changed only by a tab click, so the selection lasts only for
     * this screen instance.
     */
    private int activeTabIndex = 0;

    // Tracks the slider currently being dragged
    private ConfigOption<Double> draggingSlider = null;
    /**
     * Track position and width are captured at press time, so later drags keep mapping against the
     * same track even when the pointer leaves it.
     */
    private int draggingTrackX = 0;
    private int draggingTrackW = 1;

    // Screen panel metrics
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public ElarisConfigScreen(Screen parent) {
        super(Component.m_237115_("title.elaris.config"));
        this.parent = parent;
    }

    /**
     * Recomputes panel size and position from f_96543_ and f_96544_; the render and click methods
     * only read the results.
     */
    @Override
    protected void m_7856_() {
        // Panel size adapts to the window, within fixed bounds
        this.panelWidth = Math.min(680, Math.max(340, this.f_96543_ - 24));
        this.panelHeight = Math.min(460, Math.max(260, this.f_96544_ - 24));
        // Centers the panel; with f_96543_ = 1000 and panelWidth 680, panelX = (1000 - 680) / 2 =
        // 160. Below the minimum size the result is negative and the panel overflows both edges
        // equally.
        this.panelX = (this.f_96543_ - panelWidth) / 2;
        this.panelY = (this.f_96544_ - panelHeight) / 2;
    }

    /**
     * Draws back to front: backdrop, panel fill, outline, header, tabs, cards, footer. Later
     * layers overlap earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dark gradient background
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xC8080C14, 0xDC05080E);

        // Panel background
        g.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_BG_PANEL);
        
        // Draw sleek outline
        drawBorder(g, panelX, panelY, panelWidth, panelHeight, COLOR_BORDER_DEFAULT);

        // 1. Draw Header Title & Main ON/OFF Toggle switch
        renderHeader(g, mouseX, mouseY);

        // 2. Draw Tabs Menu Panel
        renderTabs(g, mouseX, mouseY);

        // 3. Draw active Tab Cards
        renderCards(g, mouseX, mouseY);

        // 4. Draw control hint footer
        renderFooter(g, mouseX, mouseY);

        // Runs after the custom drawing, so anything the superclass draws ends up on top of the
        // panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the brand title, the master switch and a divider. The switch rectangle (140 by 20 at
     * headerY - 2) is repeated in m_6375_.
     */
    private void renderHeader(GuiGraphics g, int mouseX, int mouseY) {
        int headerY = panelY + 12;
        
        // Title Branding: ELARIS GRAPHICS STUDIO
        String brandText = "§lELARIS";
        String studioText = "§bGRAPHICS STUDIO";
        // Width of the bold brand text is measured so the cyan second part starts 7 px after it,
        // whatever the font's metrics.
        int brandW = this.f_96547_.m_92895_(brandText);
        int spaceW = 7;
        
        g.m_280056_(this.f_96547_, brandText, panelX + 16, headerY + 1, COLOR_TEXT_PRIMARY, true);
        g.m_280056_(this.f_96547_, studioText, panelX + 16 + brandW + spaceW, headerY + 1, COLOR_ACCENT_CYAN, true);

        // Draw Master Engine ON/OFF Pill Button
        boolean masterEnabled = ElarisConfig.isEnabled();
        int masterW = 140;
        int masterH = 20;
        // Right-aligned with a 16 px margin; for panelWidth 680 the switch starts at panelX + 524.
        int masterX = panelX + panelWidth - masterW - 16;
        boolean masterHovered = isHovered(mouseX, mouseY, masterX, headerY - 2, masterW, masterH);

        // Green tones when enabled and red when disabled; hovering only raises the alpha byte from
        // 0x35 to 0x60, so the hue always shows the state.
        int masterFill = masterEnabled ? (masterHovered ? 0x6010B981 : 0x3510B981) : (masterHovered ? 0x60EF4444 : 0x35EF4444);
        int masterBorder = masterEnabled ? 0xFF10B981 : 0xFFEF4444;

        g.m_280509_(masterX, headerY - 2, masterX + masterW, headerY - 2 + masterH, masterFill);
        drawBorder(g, masterX, headerY - 2, masterW, masterH, masterBorder);

        String masterText = masterEnabled ? "ENGINE: ACTIVE" : "ENGINE: DISABLED";
        // Centers the label by halving the leftover width; an odd remainder puts the extra pixel
        // on the right.
        int textX = masterX + (masterW - this.f_96547_.m_92895_(masterText)) / 2;
        int textColor = masterEnabled ? 0xFFE2E8F0 : 0xFFFCA5A5;
        g.m_280056_(this.f_96547_, masterText, textX, headerY + 4, textColor, true);
        
        // Separate divider line
        g.m_280509_(panelX + 16, panelY + 36, panelX + panelWidth - 16, panelY + 37, 0x2038BDF8);
    }

    /**
     * Splits the inner width into equal tabs separated by 8 px gaps; m_6375_ uses the same formula
     * for hit tests.
     */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int tabY = panelY + 44;
        int tabX = panelX + 16;
        int availableWidth = panelWidth - 32;
        int tabCount = tabs.size();
        // For panelWidth 680 and four tabs: availableWidth 648, so tabW = (648 - 24) / 4 = 156.
        // Integer division leaves any remainder as unused space after the last tab.
        int tabW = (availableWidth - (tabCount - 1) * 8) / tabCount;
        int tabH = 24;

        for (int i = 0; i < tabCount; i++) {
            ConfigScreenModel.Tab tab = tabs.get(i);
            int currentX = tabX + i * (tabW + 8);
            boolean active = (i == activeTabIndex);
            boolean hovered = isHovered(mouseX, mouseY, currentX, tabY, tabW, tabH);

            // Background Color Styling for Tabs
            int fill = active ? 0x500284C7 : (hovered ? 0x30334155 : 0x181E293B);
            int border = active ? COLOR_ACCENT_CYAN : (hovered ? 0x6038BDF8 : 0x2064748B);

            g.m_280509_(currentX, tabY, currentX + tabW, tabY + tabH, fill);
            drawBorder(g, currentX, tabY, tabW, tabH, border);

            // Bottom active tab line indicator
            if (active) {
                // A 2 px underline inset 2 px from each side marks the active tab on top of its
                // cyan border.
                g.m_280509_(currentX + 2, tabY + tabH - 2, currentX + tabW - 2, tabY + tabH, COLOR_ACCENT_CYAN);
            }

            // Tab title text
            Component title = tab.title();
            // Centered using the measured width of the component title rather than a plain string.
            int tx = currentX + (tabW - this.f_96547_.m_92852_(title)) / 2;
            g.m_280614_(this.f_96547_, title, tx, tabY + 8, active ? 0xFFFFFFFF : (hovered ? 0xFFE2E8F0 : COLOR_TEXT_MUTED), true);
        }
    }

    /**
     * Stacks the active tab's cards top to bottom from 76 px below the panel top, each card
     * followed by an 8 px gap.
     */
    private void renderCards(GuiGraphics g, int mouseX, int mouseY) {
        // Guards against an index outside the tab list; m_6375_ applies the same check before
        // hit-testing cards.
        if (activeTabIndex < 0 || activeTabIndex >= tabs.size()) return;
        ConfigScreenModel.Tab tab = tabs.get(activeTabIndex);
        List<ConfigScreenModel.FeatureCard> cards = tab.cards();

        int startY = panelY + 76;
        int cardW = panelWidth - 32;
        int cardX = panelX + 16;
        int currentY = startY;

        for (int i = 0; i < cards.size(); i++) {
            ConfigScreenModel.FeatureCard card = cards.get(i);
            // A card with no choice or slider is 72 px tall; one with either gets 84 px to fit the
            // control row that starts 54 or 55 px below its top.
            int cardH = (card.subSlider() == null && card.subChoice() == null) ? 72 : 84;

            boolean cardHovered = isHovered(mouseX, mouseY, cardX, currentY, cardW, cardH);

            // Card background
            int bg = cardHovered ? 0x401E293B : 0x25111B2B;
            int border = cardHovered ? 0x8038BDF8 : 0x2064748B;

            g.m_280509_(cardX, currentY, cardX + cardW, currentY + cardH, bg);
            drawBorder(g, cardX, currentY, cardW, cardH, border);

            // Sleek Tag display
            g.m_280614_(this.f_96547_, card.tag(), cardX + 12, currentY + 8, card.accentColor(), false);
            int tagW = this.f_96547_.m_92852_(card.tag());
            
            // Impact text indicator
            g.m_280614_(this.f_96547_, card.impact(), cardX + 12 + tagW + 8, currentY + 8, 0xFF10B981, false);

            // Draw small ON/OFF pill toggle button for the feature
            boolean enabled = card.mainOption().get();
            int toggleW = 56;
            int toggleH = 18;
            // The ON/OFF pill is right-aligned 12 px inside the card; m_6375_ hit-tests the same
            // 56 by 18 rectangle.
            int toggleX = cardX + cardW - toggleW - 12;
            int toggleY = currentY + 8;

            boolean toggleHovered = isHovered(mouseX, mouseY, toggleX, toggleY, toggleW, toggleH);
            // Enabled pills use blue fills and disabled ones slate; hovering only lightens the
            // current color.
            int pillBg = enabled ? (toggleHovered ? 0xFF0284C7 : 0xFF0369A1) : (toggleHovered ? 0xFF475569 : COLOR_PILL_OFF);
            int pillBorder = enabled ? COLOR_ACCENT_CYAN : 0xFF64748B;

            g.m_280509_(toggleX, toggleY, toggleX + toggleW, toggleY + toggleH, pillBg);
            drawBorder(g, toggleX, toggleY, toggleW, toggleH, pillBorder);

            String stateText = enabled ? "ON" : "OFF";
            int stX = toggleX + (toggleW - this.f_96547_.m_92895_(stateText)) / 2;
            g.m_280056_(this.f_96547_, stateText, stX, toggleY + 5, enabled ? 0xFFFFFFFF : COLOR_TEXT_MUTED, true);

            // Feature Title
            g.m_280614_(this.f_96547_, card.title(), cardX + 12, currentY + 23, COLOR_TEXT_PRIMARY, true);

            // Word-wrapped description text, limited to the lines that fit the card
            int descW = cardW - toggleW - 36;
            // The description column stops 36 px plus the pill width short of the card's right
            // edge, so wrapped text never runs under the toggle.
            int descY = currentY + 37;
            List<FormattedCharSequence> descLines = this.f_96547_.m_92923_(card.description(), descW);
            // Cards with a control row show only one wrapped line because the control starts at
            // +54; plain cards allow two lines at 11 px spacing. Extra lines are silently dropped.
            int maxLines = (card.subSlider() == null && card.subChoice() == null) ? 2 : 1;
            for (int l = 0; l < Math.min(maxLines, descLines.size()); l++) {
                g.m_280649_(this.f_96547_, descLines.get(l), cardX + 12, descY + l * 11, COLOR_TEXT_MUTED, false);
            }

            // Custom interactive stylistic selector button (if configured)
            boolean hasChoice = card.subChoice() != null;
            boolean hasSlider = card.subSlider() != null;

            if (hasChoice) {
                ConfigOption<?> choice = card.subChoice();
                int btnY = currentY + 54;
                // The choice button shrinks to 145 px when a slider shares the row, which starts
                // at cardX + 168 and leaves a gap after the button.
                int btnW = hasSlider ? 145 : 160;
                int btnH = 20;
                int btnX = cardX + 12;

                boolean btnHovered = isHovered(mouseX, mouseY, btnX, btnY, btnW, btnH);
                int btnBg = btnHovered ? 0x500284C7 : 0x301E293B;
                int btnBorder = btnHovered ? COLOR_ACCENT_CYAN : 0x5064748B;

                g.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, btnBg);
                drawBorder(g, btnX, btnY, btnW, btnH, btnBorder);

                // Rendering format display contents
                String label;
                Object val = choice.get();
                if (val instanceof ElarisConfig.ColorPreset cp) {
                    // Only FANTASY_VIBRANT gets its own label; any other ColorPreset value is
                    // shown as "Filmic Natural".
                    label = "Style: " + (cp == ElarisConfig.ColorPreset.FANTASY_VIBRANT ? "Fantasy Vibrant" : "Filmic Natural");
                } else if (val instanceof ElarisConfig.EssMode em) {
                    label = "Mode: " + (em == ElarisConfig.EssMode.ESS_1_1 ? "ESS 1.1 (Ultra)" : "ESS 1.0");
                } else {
                    // Values of any other type show their toString text, and null shows an empty
                    // label.
                    label = val != null ? val.toString() : "";
                }

                int tx = btnX + (btnW - this.f_96547_.m_92895_(label)) / 2;
                g.m_280056_(this.f_96547_, label, tx, btnY + 6, btnHovered ? 0xFFFFFFFF : COLOR_ACCENT_CYAN, false);
            }

            // Draggable double-option slider (if configured)
            if (hasSlider) {
                ConfigOption<Double> slider = card.subSlider();
                int sliderY = currentY + 55;
                // With a choice button, the track runs from cardX + 168 to 60 px before the card's
                // right edge; otherwise from cardX + 12 to 88 px before it. m_6375_ repeats both
                // cases.
                int sliderTrackX = hasChoice ? (cardX + 168) : (cardX + 12);
                int sliderTrackW = hasChoice ? (cardW - 168 - 60) : (cardW - 100);

                // Normalized track bounds
                double min = slider.min();
                double max = slider.max();
                double cur = slider.get();
                // Maps the value into 0..1 and clamps it, so out-of-range values pin the fill to
                // an end; for min 0.5, max 2.0, cur 1.25 the progress is 0.75 / 1.5 = 0.5.
                double progress = Mth.m_14008_((cur - min) / (max - min), 0.0, 1.0);

                // Draw slider background track
                g.m_280509_(sliderTrackX, sliderY + 6, sliderTrackX + sliderTrackW, sliderY + 10, 0xFF1E293B);
                // Truncates to whole pixels; with a 200 px track and progress 0.5 the cyan fill
                // covers 100 px.
                int fillW = (int) (sliderTrackW * progress);
                g.m_280509_(sliderTrackX, sliderY + 6, sliderTrackX + fillW, sliderY + 10, COLOR_ACCENT_CYAN);

                // Draw white knob indicator box
                int knobX = sliderTrackX + fillW;
                // The 6 by 12 knob is centered on the fill end and reaches 4 px above and below
                // the 4 px track.
                g.m_280509_(knobX - 3, sliderY + 2, knobX + 3, sliderY + 14, 0xFFFFFFFF);
                drawBorder(g, knobX - 3, sliderY + 2, 6, 12, COLOR_ACCENT_CYAN);

                // Draw value readout string
                String valText = String.format(Locale.ROOT, "%.2fx", cur);
                // Locale.ROOT keeps the decimal point as a dot whatever the user's locale, so 1.25
                // always reads "1.25x". The readout sits 8 px past the track end, inside the space
                // the track width leaves free.
                g.m_280056_(this.f_96547_, valText, sliderTrackX + sliderTrackW + 8, sliderY + 4, COLOR_ACCENT_CYAN, false);
            }

            currentY += cardH + 8;
        }
    }

    /**
     * Draws the hint line and the Done button along the bottom 28 px of the panel; m_6375_ repeats
     * the button rectangle.
     */
    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        int footerY = panelY + panelHeight - 28;

        // Hint text
        g.m_280056_(this.f_96547_, "§7Tip: Press §b[ O ] §7in-game anytime to open Elaris Studio", panelX + 16, footerY + 6, COLOR_TEXT_MUTED, false);

        // Footer interactive close "Done" button
        int doneW = 90;
        int doneH = 20;
        // Right-aligned with the same 16 px margin as the master switch, so both controls line up.
        int doneX = panelX + panelWidth - doneW - 16;
        boolean doneHovered = isHovered(mouseX, mouseY, doneX, footerY, doneW, doneH);

        int doneFill = doneHovered ? 0xFF0284C7 : 0xFF0369A1;
        g.m_280509_(doneX, footerY, doneX + doneW, footerY + doneH, doneFill);
        drawBorder(g, doneX, footerY, doneW, doneH, doneHovered ? 0xFFFFFFFF : COLOR_ACCENT_CYAN);
        g.m_280137_(this.f_96547_, "Done", doneX + doneW / 2, footerY + 6, 0xFFFFFFFF);
    }

    /**
     * Handles only button 0, and other buttons pass straight to super. Areas are tested in order
     * (master switch, tabs, active cards, Done), and the first hit consumes the click and returns
     * true.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        // 1. Check Master Toggle ON/OFF Button click
        int headerY = panelY + 12;
        int masterW = 140;
        int masterH = 20;
        int masterX = panelX + panelWidth - masterW - 16;
        if (isHovered(mouseX, mouseY, masterX, headerY - 2, masterW, masterH)) {
            boolean current = ElarisConfig.isEnabled();
            // The flipped flag is saved on the option, then the whole config is saved, then shader
            // features are refreshed, so the new state takes effect at once.
            ElarisConfig.CLIENT.elarisEnabled.set(!current);
            ElarisConfig.CLIENT.elarisEnabled.save();
            ElarisConfig.save();
            ElarisShaderFeatures.refreshNow();
            return true;
        }

        // 2. Check Tab buttons clicks
        int tabY = panelY + 44;
        int tabX = panelX + 16;
        int availableWidth = panelWidth - 32;
        int tabCount = tabs.size();
        // Must match renderTabs exactly, or the clickable tab boxes would drift from the drawn
        // ones.
        int tabW = (availableWidth - (tabCount - 1) * 8) / tabCount;
        int tabH = 24;

        for (int i = 0; i < tabCount; i++) {
            int currentX = tabX + i * (tabW + 8);
            if (isHovered(mouseX, mouseY, currentX, tabY, tabW, tabH)) {
                activeTabIndex = i;
                return true;
            }
        }

        // 3. Check Cards inner layout interactions (toggles, selectors, sliders)
        if (activeTabIndex >= 0 && activeTabIndex < tabs.size()) {
            ConfigScreenModel.Tab tab = tabs.get(activeTabIndex);
            int startY = panelY + 76;
            int cardW = panelWidth - 32;
            int cardX = panelX + 16;
            int currentY = startY;

            // Walks the cards with the same running currentY as renderCards, testing each card's
            // controls before moving down by its height plus 8.
            for (int i = 0; i < tab.cards().size(); i++) {
                ConfigScreenModel.FeatureCard card = tab.cards().get(i);
                int cardH = (card.subSlider() == null && card.subChoice() == null) ? 72 : 84;

                // A. Main card ON/OFF Toggle pill button
                int toggleW = 56;
                int toggleH = 18;
                int toggleX = cardX + cardW - toggleW - 12;
                int toggleY = currentY + 8;
                if (isHovered(mouseX, mouseY, toggleX, toggleY, toggleW, toggleH)) {
                    // Inverts the card's main boolean, then saves and refreshes in the same way as
                    // the master switch.
                    card.mainOption().set(!card.mainOption().get());
                    ElarisConfig.save();
                    ElarisShaderFeatures.refreshNow();
                    return true;
                }

                // B. Choice selector button
                if (card.subChoice() != null) {
                    int btnY = currentY + 54;
                    int btnW = (card.subSlider() != null) ? 145 : 160;
                    int btnH = 20;
                    int btnX = cardX + 12;
                    if (isHovered(mouseX, mouseY, btnX, btnY, btnW, btnH)) {
                        Object cur = card.subChoice().get();
                        // Moves between the two presets: FILMIC_NATURAL goes to FANTASY_VIBRANT,
                        // and any other preset goes to FILMIC_NATURAL.
                        if (cur instanceof ElarisConfig.ColorPreset cp) {
                            ElarisConfig.ColorPreset next = (cp == ElarisConfig.ColorPreset.FILMIC_NATURAL)
                                    ? ElarisConfig.ColorPreset.FANTASY_VIBRANT
                                    : ElarisConfig.ColorPreset.FILMIC_NATURAL;
                            ((ConfigOption<Object>) card.subChoice()).set(next);
                            // Writes the new preset's ordinal straight into Tonemap.tonemapMode,
                            // so reordering ColorPreset constants changes the number written.
                            Tonemap.tonemapMode = next.ordinal();
                        } else if (cur instanceof ElarisConfig.EssMode em) {
                            ElarisConfig.EssMode next = (em == ElarisConfig.EssMode.ESS_1_0)
                                    ? ElarisConfig.EssMode.ESS_1_1
                                    : ElarisConfig.EssMode.ESS_1_0;
                            ((ConfigOption<Object>) card.subChoice()).set(next);
                        }
                        // Saves after either branch without calling refreshNow; a value of any
                        // other type is saved unchanged.
                        ElarisConfig.save();
                        return true;
                    }
                }

                // C. Start slider dragging
                if (card.subSlider() != null) {
                    boolean hasChoice = card.subChoice() != null;
                    int sliderY = currentY + 55;
                    int sliderTrackX = hasChoice ? (cardX + 168) : (cardX + 12);
                    int sliderTrackW = hasChoice ? (cardW - 168 - 60) : (cardW - 100);
                    // The hit box is 16 px tall, from sliderY to sliderY + 16, covering the knob
                    // that spans sliderY + 2 to sliderY + 14.
                    int sliderTrackH = 16;

                    if (isHovered(mouseX, mouseY, sliderTrackX, sliderY, sliderTrackW, sliderTrackH)) {
                        // Records the option and its track, then applies the pointer position at
                        // once, so a single click on the track already sets the value.
                        draggingSlider = card.subSlider();
                        draggingTrackX = sliderTrackX;
                        draggingTrackW = sliderTrackW;
                        updateSliderFromMouse(mouseX, draggingTrackX, draggingTrackW, draggingSlider);
                        return true;
                    }
                }

                // Same step as in renderCards; skipping it would test every later card at the
                // first card's position.
                currentY += cardH + 8;
            }
        }

        // 4. Footer interactive close "Done" button click
        int footerY = panelY + panelHeight - 28;
        int doneW = 90;
        int doneH = 20;
        int doneX = panelX + panelWidth - doneW - 16;
        // A click on Done goes through m_7379_, so it saves and refreshes before switching
        // screens.
        if (isHovered(mouseX, mouseY, doneX, footerY, doneW, doneH)) {
            this.m_7379_();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a slider is held, every drag re-maps the pointer against the stored track, whatever
     * the button or vertical position.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSlider != null) {
            updateSliderFromMouse(mouseX, draggingTrackX, draggingTrackW, draggingSlider);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing ends the drag and saves once, so dragging updates only the in-memory option
        // and does not write the config on each movement.
        if (draggingSlider != null) {
            draggingSlider = null;
            ElarisConfig.save();  // save config on release
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Converts a pointer x into a value on the option's step grid. For trackX 100, trackW 200,
     * mouseX 175: norm 0.375; with min 0.5 and max 2.0, raw is 1.0625; with step 0.25,
     * round(0.5625 / 0.25) = 2, giving 1.0.
     */
    private void updateSliderFromMouse(double mouseX, int trackX, int trackW, ConfigOption<Double> slider) {
        double norm = Mth.m_14008_((mouseX - trackX) / trackW, 0.0, 1.0);
        double raw = slider.min() + norm * (slider.max() - slider.min());
        
        // Snap value to the option's step size
        double step = slider.step();
        double snapped = slider.min() + Math.round((raw - slider.min()) / step) * step;
        // Rounding can land beyond max when the range is not a whole number of steps; for min 0,
        // max 1, step 0.4 and raw 1, round(2.5) = 3 gives 1.2, which is clamped back to 1.
        snapped = Mth.m_14008_(snapped, slider.min(), slider.max());
        
        slider.set(snapped);
    }

    /**
     * Saves, refreshes shader features and returns to the parent screen.
     */
    @Override
    public void m_7379_() {
        // Saves and refreshes before handing control back, so the parent sees the final settings;
        // when f_96541_ is null it saves but stays on this screen.
        ElarisConfig.save();
        ElarisShaderFeatures.refreshNow();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    /**
     * Also saves and refreshes, so settings changed here are persisted even when the screen is
     * left without going through m_7379_.
     */
    @Override
    public void m_7861_() {
        ElarisConfig.save();
        ElarisShaderFeatures.refreshNow();
        super.m_7861_();
    }

    /**
     * Half-open bounds include the left and top edges and exclude the right and bottom ones,
     * matching fills drawn from x to x + w.
     */
    private static boolean isHovered(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Draws a 1 px frame inside the given rectangle. The side strips skip the top and bottom rows
     * so no corner pixel is filled twice, which keeps translucent border colors even.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color); // top
        g.m_280509_(x, y + h - 1, x + w, y + h, color); // bottom
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color); // left
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color); // right
    }

}
