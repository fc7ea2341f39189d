package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority; listeners run in declaration order. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
