package net.minecraft.client;

/** Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }
}
