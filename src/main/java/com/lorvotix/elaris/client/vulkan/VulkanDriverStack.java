/*
 * Gives a factory call a temporary 2 MiB LWJGL MemoryStack on the current thread, then restores
 * the original stack and frees the memory. currentThreadStack reaches the per-thread holder by
 * reading MemoryStack's private static TLS field through sun.misc.Unsafe, and construct swaps that
 * holder's value around the factory call.
 */
package com.lorvotix.elaris.client.vulkan;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import sun.misc.Unsafe;

final class VulkanDriverStack {
    private VulkanDriverStack() {
    }

    // Runs the factory with a temporary, larger thread-local LWJGL stack, then restores the original one
    static <T> T construct(Supplier<T> factory) {
        MemoryStack original = MemoryStack.stackGet();
        ThreadLocal<MemoryStack> local = currentThreadStack();
        // Anything the factory leaves on this stack is invalid after return, because the buffer is
        // freed in finally.
        ByteBuffer memory = MemoryUtil.memAlloc(2 * 1024 * 1024);
        try {
            local.set(MemoryStack.create(memory));
            return factory.get();
        } finally {
            local.set(original);
            MemoryUtil.memFree(memory);
        }
    }

    @SuppressWarnings("unchecked")
    private static ThreadLocal<MemoryStack> currentThreadStack() {
        try {
            Field singleton = Unsafe.class.getDeclaredField("theUnsafe");
            singleton.setAccessible(true);
            Unsafe unsafe = (Unsafe) singleton.get(null);
            Field field = MemoryStack.class.getDeclaredField("TLS");
            Object value = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
            // Fails when the field is not a ThreadLocal.
            if (!(value instanceof ThreadLocal<?>)) {
                throw new IllegalStateException("Unknown LWJGL stack implementation");
            }
            return (ThreadLocal<MemoryStack>) value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot prepare the LWJGL 3.3.1 Vulkan driver stack", e);
        }
    }
}
