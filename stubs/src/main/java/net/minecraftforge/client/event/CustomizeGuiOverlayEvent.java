package net.minecraftforge.client.event;

import java.util.ArrayList;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's net.minecraftforge.client.event.CustomizeGuiOverlayEvent: only the members Elaris uses. */
public class CustomizeGuiOverlayEvent extends Event {
    protected CustomizeGuiOverlayEvent() {
    }

    /** Posted while the F3 screen is built; listeners edit the right-hand lines in place. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> right;

        public DebugText(ArrayList<String> right) {
            this.right = right;
        }

        public ArrayList<String> getRight() {
            return right;
        }
    }
}
