package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;

import standin.launch.ResourcePacks;

/**
 * Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only the members Elaris uses.
 * Literal or translatable text plus appended siblings; translation keys resolve through the en_us
 * lang files of the resource packs.
 */
public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    private MutableComponent(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(key, args.clone(), true);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(literal(text));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The formats given with m_130940_; getString() leaves them out, as in the game. */
    public Set<ChatFormatting> formats() {
        return Collections.unmodifiableSet(formats);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? translate() : text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text, where the game's toString gives a debug form of contents, siblings
        // and style.
        return getString();
    }

    private String translate() {
        // Always looks up en_us, where the game uses the selected language over en_us.
        String pattern = Lang.TABLE.getOrDefault(text, text);
        if (args.length == 0) {
            return pattern;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof FormattedText formatted ? formatted.getString() : args[i];
        }
        try {
            // String.format accepts %d and other conversions that the game's own parser rejects,
            // showing the raw pattern.
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** The en_us translations, read once on first use: every namespace's file, of every pack, lowest first. */
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            for (String namespace : ResourcePacks.namespaces()) {
                for (URL url : ResourcePacks.findAll(namespace + "/lang/en_us.json")) {
                    read(table, url);
                }
            }
            return table;
        }

        private static void read(Map<String, String> table, URL url) {
            try (InputStream in = url.openStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                if (entries != null) {
                    table.putAll(entries);
                }
            } catch (IOException e) {
                // The game logs a lang file it cannot read and skips it; this stub throws.
                throw new UncheckedIOException("Cannot read " + url, e);
            } catch (JsonParseException e) {
                throw new IllegalStateException("Malformed lang file " + url, e);
            }
        }
    }
}
