package com.lorvotix.elaris;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** A fresh game directory under target/ that outlives the test, for the config save at JVM exit. */
public final class TestGameDir {
    private TestGameDir() {
    }

    public static Path create(String name) throws IOException {
        Path dir = Path.of("target", "test-games", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }
}
