package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.forgespi.language.IModInfo;

/** Stand-in for Forge's net.minecraftforge.fml.ModList: the mods ModLoader has loaded, in load order. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> containers = new CopyOnWriteArrayList<>();

    private ModList() {
    }

    /**
     * Here get() never returns null, whereas Forge's ModList.get() is null until the loader has
     * built its mod list.
     */
    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(container -> container.getModId().equals(modId)).findFirst();
    }

    List<ModContainer> containers() {
        return containers;
    }

    void add(ModContainer container) {
        containers.add(container);
    }
}
