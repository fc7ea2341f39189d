package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's net.minecraftforge.client.event.RegisterShadersEvent (mod bus): only the members Elaris uses. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> registered = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /** Hands the shader to its consumer at once. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        registered.add(shader);
        onLoaded.accept(shader);
    }

    /** Stand-in hook: the shaders the mods registered, which GameRenderer then owns. */
    public List<ShaderInstance> registered() {
        return Collections.unmodifiableList(registered);
    }
}
