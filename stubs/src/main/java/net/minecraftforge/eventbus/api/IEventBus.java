package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus. */
public interface IEventBus {
    /**
     * A Class registers its public static @SubscribeEvent methods, any other object its public
     * instance ones; the event type is the method's single parameter type.
     */
    void register(Object target);

    /** The event type is the consumer's type argument, so a lambda must name its parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener whose event type the event is an instance of, by priority, then in registration order. */
    void post(Event event);
}
