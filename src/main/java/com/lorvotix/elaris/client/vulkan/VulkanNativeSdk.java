/*
 * Extracts the packaged native adapter DLL into a temp folder named by the SHA-256 of its bytes,
 * loads it, and rejects it unless its ABI version is 4. It also declares the adapter's native
 * entry points for vendor upscalers and FSR. load() must succeed before any native call, and
 * prepare() also extracts a vendor runtime per backend and passes its folder to the adapter. Both
 * are synchronized on the class and record only success, so a failed attempt runs again on the
 * next call.
 */
package com.lorvotix.elaris.client.vulkan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.lwjgl.system.Platform;

public final class VulkanNativeSdk {
    private static boolean loaded;
    /**
     * Indexed by VulkanUpscaler ordinal, so it covers ordinals 0 to 2; slot 0 is never set,
     * because prepare returns early for it.
     */
    private static final boolean[] prepared = new boolean[3];

    private VulkanNativeSdk() {}

    public static synchronized void load() {
        if (loaded) return;
        // Only Windows on amd64 is accepted, matching the single packaged resource path.
        if (Platform.get() != Platform.WINDOWS || !System.getProperty("os.arch", "").equals("amd64")) {
            throw new IllegalStateException("This build packages SDK processing for Windows x64 only");
        }
        String resource = "/natives/windows-x86_64/elaris_vulkan.dll";
        try (InputStream stream = VulkanNativeSdk.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("The optional Vulkan SDK adapter was not packaged in this build");
            }
            byte[] binary = stream.readAllBytes();
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(binary));
            // The folder is content-addressed, so a changed binary gets a new folder while the
            // same binary reuses the file already there.
            Path directory = Path.of(System.getProperty("java.io.tmpdir"), "elaris-vulkan", hash);
            Files.createDirectories(directory);
            Path library = directory.resolve("elaris_vulkan.dll");
            if (!Files.exists(library)) {
                // The DLL is written to a unique temp file and then moved into place, so no
                // process loads a half-written file. If another process wins the move, the
                // exception is ignored and the staged copy deleted.
                Path staged = Files.createTempFile(directory, "adapter-", ".dll");
                try {
                    Files.write(staged, binary);
                    try {
                        Files.move(staged, library);
                    } catch (FileAlreadyExistsException ignored) {}
                } finally {
                    Files.deleteIfExists(staged);
                }
            }
            System.load(library.toAbsolutePath().toString());
            // loaded is set only after this check, so a mismatched adapter throws on every later
            // call.
            if (abiVersion() != 4) {
                throw new IllegalStateException("Incompatible Vulkan SDK adapter ABI");
            }
            loaded = true;
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Cannot extract the Vulkan SDK adapter", exception);
        }
    }

    private static native int abiVersion();

    static native long[] fsrViewCacheStats(long handle);

    /**
     * Ordinal 0 needs no runtime and returns after load(). DLSS maps to nvngx_dlss.dll and any
     * other backend to libxess.dll.
     */
    static synchronized void prepare(VulkanUpscaler backend) {
        load();
        int index = backend.ordinal();
        if (index == 0 || prepared[index]) return;
        String name = backend == VulkanUpscaler.DLSS ? "nvngx_dlss.dll" : "libxess.dll";
        Path staged = null;
        try (InputStream stream = VulkanNativeSdk.class.getResourceAsStream(
                "/natives/windows-x86_64/" + name)) {
            if (stream == null) {
                throw new IllegalStateException(backend.label() + " runtime is not packaged");
            }
            Path root = Path.of(System.getProperty("java.io.tmpdir"), "elaris-vulkan");
            Files.createDirectories(root);
            staged = Files.createTempFile(root, "vendor-", ".dll");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash is computed while copying, so it is only known after the file is written;
            // that is why the DLL is staged in the root folder first.
            try (DigestInputStream input = new DigestInputStream(stream, digest)) {
                Files.copy(input, staged, StandardCopyOption.REPLACE_EXISTING);
            }
            Path directory = root.resolve(HexFormat.of().formatHex(digest.digest()));
            Files.createDirectories(directory);
            Path library = directory.resolve(name);
            if (!Files.exists(library)) {
                try {
                    // If the file already exists or the move loses a race, the staged copy is
                    // removed in the finally block; after a successful move that delete does
                    // nothing.
                    Files.move(staged, library);
                } catch (FileAlreadyExistsException ignored) {}
            }
            // The adapter receives the folder, not the file path; prepared is set only after this
            // call returns.
            prepareVendor(index, directory.toAbsolutePath().toString());
            prepared[index] = true;
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Cannot extract " + backend.label() + " runtime", exception);
        } finally {
            if (staged != null) {
                try {
                    Files.deleteIfExists(staged);
                } catch (IOException ignored) {}
            }
        }
    }

    private static native void prepareVendor(int backend, String directory);

    static native String[] vendorExtensions(int backend, long instance, long physicalDevice);

    static native int vendorApiVersion(int backend);

    static native long vendorFeatures(int backend, long instance, long physicalDevice, long features);

    static native long createVendor(
            int backend,
            long instance,
            long physicalDevice,
            long device,
            int renderWidth,
            int renderHeight,
            int outputWidth,
            int outputHeight,
            int quality);

    static native void dispatchVendor(
            long handle,
            long commandBuffer,
            long color,
            long depth,
            long motion,
            long reactive,
            long transparency,
            long output,
            float jitterX,
            float jitterY,
            float deltaMs,
            boolean reset);

    static native void destroyVendor(long handle);

    static native long createFsr(
            long physicalDevice,
            long device,
            int renderWidth,
            int renderHeight,
            int outputWidth,
            int outputHeight);

    static native void dispatchFsr(
            long handle,
            long commandBuffer,
            long color,
            long depth,
            long motion,
            long reactive,
            long transparency,
            long output,
            float jitterX,
            float jitterY,
            float deltaMs,
            float cameraNear,
            float cameraFar,
            float verticalFov,
            float sharpness,
            boolean reset);

    static native void destroyFsr(long handle);
}
