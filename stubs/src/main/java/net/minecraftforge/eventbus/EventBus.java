/*
 * Runs handlers one after another on the posting thread with no cancellation. Unlike Forge's
 * EventBus, post ignores any cancel state and always calls every matching listener, and
 * registering the same target twice adds its handlers twice instead of skipping the second call.
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Stand-in for Forge's net.minecraftforge.eventbus.EventBus: a synchronous bus ordered by priority. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, EventPriority priority, Consumer<Event> handler) {
    }

    /** Kept sorted by priority; equal priorities stay in registration order. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(parameters[0], subscribe.priority(), event -> invoke(method, receiver, event)));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> eventType = TypeResolver.resolveRawArguments(Consumer.class, listener.getClass())[0];
        if (eventType == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("Cannot tell the event type of listener " + listener
                    + "; give the lambda parameter an explicit Event type");
        }
        add(new Listener(eventType, EventPriority.NORMAL, (Consumer<Event>) listener));
    }

    @Override
    public void post(Event event) {
        for (Listener listener : listeners) {
            if (listener.eventType().isInstance(event)) {
                listener.handler().accept(event);
            }
        }
    }

    private synchronized void add(Listener listener) {
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority().compareTo(listener.priority()) <= 0) {
            index++;
        }
        listeners.add(index, listener);
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Event handler " + method + " failed", cause);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot call event handler " + method, failure);
        }
    }
}
