package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one resource file that can be opened. */
public class Resource {
    private final IoSupplier<InputStream> opener;

    public Resource(IoSupplier<InputStream> opener) {
        this.opener = opener;
    }

    public InputStream m_215507_() throws IOException {
        return opener.get();
    }
}
