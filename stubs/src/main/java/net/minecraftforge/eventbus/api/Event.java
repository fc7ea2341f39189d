package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's net.minecraftforge.eventbus.api.Event: the base of every event posted on a bus. */
public class Event {
    public Event() {
    }
}
