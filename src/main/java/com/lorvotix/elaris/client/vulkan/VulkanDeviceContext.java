/*
 * Opens a Vulkan instance and logical device on the same GPU and driver as the current OpenGL
 * context, so that images and semaphores can be exported between the two APIs. open first checks
 * the OpenGL extensions. createContext then builds the instance, walks the physical devices and
 * takes the first one whose device and driver UUIDs match OpenGL's, which offers the needed
 * extensions and a graphics-and-compute queue family, and which can export images and semaphores.
 * The chosen queue, size limits and device name stay in fields for callers, and close destroys the
 * device and then the instance. GL.getCapabilities and the UUID queries read the calling thread's
 * OpenGL state.
 */
package com.lorvotix.elaris.client.vulkan;

import static java.lang.Math.min;
import static org.lwjgl.opengl.EXTMemoryObject.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.vulkan.VK11.*;
import static org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;
import org.lwjgl.vulkan.KHRDedicatedAllocation;
import org.lwjgl.vulkan.KHRGetMemoryRequirements2;
import org.lwjgl.vulkan.VK;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkExternalImageFormatProperties;
import org.lwjgl.vulkan.VkExternalSemaphoreProperties;
import org.lwjgl.vulkan.VkImageFormatProperties2;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDevice16BitStorageFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceExternalImageFormatInfo;
import org.lwjgl.vulkan.VkPhysicalDeviceExternalSemaphoreInfo;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceIDProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceImageFormatInfo2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2;
import org.lwjgl.vulkan.VkPhysicalDeviceShaderFloat16Int8Features;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

import com.lorvotix.elaris.client.vulkan.VulkanInteropBridge.UnsupportedInteropException;

final class VulkanDeviceContext implements AutoCloseable {
    final boolean windows = Platform.get() == Platform.WINDOWS;
    /**
     * True only when a vendor upscaler backend is given; it selects the higher API version, the
     * vendor extensions and features, a timestamp-capable queue family and the half-float image
     * checks.
     */
    final boolean sdk;
    final VulkanUpscaler backend;
    VkInstance instance;
    VkPhysicalDevice physicalDevice;
    VkDevice device;
    VkQueue queue;
    /**
     * maxWidth and maxHeight are filled by verifyExternalResources and timestampBits from the
     * chosen queue family; all stay zero until createContext succeeds.
     */
    int queueFamily, maxWidth, maxHeight, timestampBits;
    String deviceName = "";
    /**
     * Usage mask for the shared colour image format check; SDK mode drops TRANSFER_DST from it
     * before querying.
     */
    static final int IMAGE_USAGE = VK_IMAGE_USAGE_TRANSFER_SRC_BIT
            | VK_IMAGE_USAGE_TRANSFER_DST_BIT
            | VK_IMAGE_USAGE_STORAGE_BIT
            | VK_IMAGE_USAGE_SAMPLED_BIT
            | VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT;

    private VulkanDeviceContext(VulkanUpscaler backend) {
        this.backend = backend;
        this.sdk = backend != null;
    }

    static VulkanDeviceContext open(boolean sdk) {
        // true maps to the FSR31 backend; false means no backend, which leaves sdk false.
        return open(sdk ? VulkanUpscaler.FSR31 : null);
    }

    static VulkanDeviceContext open(VulkanUpscaler backend) {
        GlErrorBoundary.begin("Vulkan device initialization");
        // Runs before any Vulkan object exists, so a missing GL extension fails without anything
        // to release.
        checkOpenGlSupport();
        VulkanDeviceContext context = new VulkanDeviceContext(backend);
        // If createContext throws, close releases whatever instance or device was already made,
        // and then the error is rethrown.
        try { context.createContext(); return context; }
        catch (RuntimeException | LinkageError e) { context.close(); throw e; }
    }

    @Override
    public void close() {
        // Fields are cleared before destruction, so a second close finds nothing to destroy. The
        // device goes first because a Vulkan instance must outlive the devices made from it, and
        // queue and physicalDevice belong to those two handles and need no destroy call of their
        // own.
        VkDevice oldDevice = device; VkInstance oldInstance = instance;
        device = null; instance = null;
        CleanupActions cleanup = new CleanupActions();
        if (oldDevice != null) cleanup.run(() -> vkDestroyDevice(oldDevice, null));
        if (oldInstance != null) cleanup.run(() -> vkDestroyInstance(oldInstance, null));
        cleanup.finish();
    }

    static void checkOpenGlSupport() {
        Platform platform = Platform.get();
        // Only Windows and Linux pass; the handle extensions then follow the platform, Win32
        // handles on Windows and file descriptors on Linux, matching memoryHandleType and
        // semaphoreHandleType.
        if (platform != Platform.WINDOWS && platform != Platform.LINUX) throw unsupported("platform", "OpenGL/Vulkan interoperability requires Windows or Linux");
        GLCapabilities gl = GL.getCapabilities();
        boolean handles = platform == Platform.WINDOWS
                ? gl.GL_EXT_memory_object_win32 && gl.GL_EXT_semaphore_win32
                : gl.GL_EXT_memory_object_fd && gl.GL_EXT_semaphore_fd;
        if (!gl.GL_EXT_memory_object || !gl.GL_EXT_semaphore || !handles
                || !(gl.OpenGL42 || gl.GL_ARB_texture_storage)) {
            throw unsupported("gl_extensions", "Required OpenGL external-memory/semaphore extensions are missing");
        }
    }

    private void createContext() {
        // SDK mode asks for at least Vulkan 1.2, or the vendor's version if that is higher; plain
        // interop needs 1.1.
        int apiVersion = sdk
                ? Math.max(VK_API_VERSION_1_2, VulkanNativeSdk.vendorApiVersion(backend.ordinal()))
                : VK_API_VERSION_1_1;
        GLCapabilities gl = GL.getCapabilities();
        // The test reduces to this: with SDK on and no core 3.3, both the timer-query and the
        // explicit-attrib-location extensions must be present.
        if (sdk && ((!gl.OpenGL33 && !gl.GL_ARB_timer_query) || (!gl.OpenGL33 && !gl.GL_ARB_explicit_attrib_location)))
            throw unsupported("sdk_features", "SDK processing requires timer queries and explicit fragment-output locations");
        // Packed Vulkan versions are compared unsigned so that a value with the top bit set still
        // orders correctly.
        if (Integer.compareUnsigned(VK.getInstanceVersionSupported(), apiVersion) < 0)
            throw unsupported("vulkan_version", "The Vulkan loader does not support required API "
                    + VK_VERSION_MAJOR(apiVersion) + "." + VK_VERSION_MINOR(apiVersion));
        try (MemoryStack stack = stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("Elaris experimental GPU bridge"))
                    .pEngineName(stack.UTF8("Elaris")).apiVersion(apiVersion);
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            if (sdk) {
                // Called with zero handles before any instance exists; the returned names are the
                // instance extensions to enable, and an empty array leaves none enabled.
                String[] requirements = VulkanNativeSdk.vendorExtensions(backend.ordinal(), 0L, 0L);
                if (requirements.length > 0) {
                    PointerBuffer enabled = stack.mallocPointer(requirements.length);
                    for (String name : requirements) enabled.put(stack.UTF8(name));
                    info.ppEnabledExtensionNames(enabled.flip());
                }
            }
            // This single pointer slot is reused for the instance, device and queue handles, and
            // each is read right after its create call.
            PointerBuffer pointer = stack.mallocPointer(1);
            check(vkCreateInstance(info, null, pointer), "vkCreateInstance");
            long rawInstance = pointer.get(0);
            // The VkInstance wrapper is built on the larger temporary stack from
            // VulkanDriverStack. If that still overflows, LWJGL's out-of-stack error is rethrown
            // as IllegalStateException after the raw instance is destroyed.
            try { instance = VulkanDriverStack.construct(() -> new VkInstance(rawInstance, info)); }
            catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                // No VkInstance wrapper exists yet, so destroy the raw handle through the loader directly
                long getProc = VK.getFunctionProvider().getFunctionAddress("vkGetInstanceProcAddr");
                // vkGetInstanceProcAddr is called by address to look up vkDestroyInstance, which
                // is then called with a null allocator if found.
                long destroy = JNI.callPPP(rawInstance, memAddress(stack.UTF8("vkDestroyInstance")), getProc);
                if (destroy != 0L) JNI.callPPV(rawInstance, 0L, destroy);
                if (e instanceof OutOfMemoryError && "Out of stack space.".equals(e.getMessage())) {
                    throw new IllegalStateException("Vulkan driver extension enumeration exceeds its temporary stack", e);
                }
                throw e;
            }

            // OpenGL's device UUIDs and driver UUID are read once here; a candidate is kept only
            // if its device UUID is in that list and its driver UUID equals OpenGL's driver UUID
            // exactly.
            List<byte[]> glDevices = openGlDeviceIds(stack);
            ByteBuffer driverId = stack.malloc(VK_UUID_SIZE);
            glGetUnsignedBytevEXT(GL_DRIVER_UUID_EXT, driverId);
            checkGl("OpenGL driver UUID query");
            byte[] expectedDriver = bytes(driverId);

            // Two-call enumeration: the first call fills the count and the second the handles;
            // zero devices is reported as unsupported rather than running an empty loop.
            IntBuffer count = stack.ints(0);
            check(vkEnumeratePhysicalDevices(instance, count, null), "vkEnumeratePhysicalDevices");
            if (count.get(0) == 0) throw unsupported("device", "No Vulkan physical devices");
            PointerBuffer devices = stack.mallocPointer(count.get(0));
            check(vkEnumeratePhysicalDevices(instance, count, devices), "vkEnumeratePhysicalDevices");
            for (int i = 0; i < devices.remaining(); i++) {
                VkPhysicalDevice candidate = new VkPhysicalDevice(devices.get(i), instance);
                VkPhysicalDeviceIDProperties id = VkPhysicalDeviceIDProperties.calloc(stack).sType$Default();
                VkPhysicalDeviceProperties2 properties = VkPhysicalDeviceProperties2.calloc(stack).sType$Default().pNext(id.address());
                vkGetPhysicalDeviceProperties2(candidate, properties);
                byte[] candidateId = bytes(id.deviceUUID());
                boolean matching = glDevices.stream().anyMatch(value -> Arrays.equals(value, candidateId));
                // Candidates failing the UUID or API-version test are skipped, and the loop moves
                // on to the next device.
                if (!matching || !Arrays.equals(expectedDriver, bytes(id.driverUUID()))
                        || Integer.compareUnsigned(properties.properties().apiVersion(), apiVersion) < 0) continue;
                Set<String> extensions = deviceExtensions(candidate, stack);
                // Unlike the skips above, a vendor mismatch throws and ends the search, even if a
                // later device would match.
                if (backend == VulkanUpscaler.DLSS && properties.properties().vendorID() != 0x10DE)
                    throw unsupported("vendor_nvidia", "DLSS SR requires an NVIDIA RTX GPU");
                if (backend == VulkanUpscaler.XESS && properties.properties().vendorID() != 0x8086)
                    throw unsupported("vendor_intel", "XeSS is restricted to the active Intel GPU in Elaris");
                List<String> required = new ArrayList<>(List.of("VK_KHR_external_memory",
                        "VK_KHR_external_semaphore", windows ? "VK_KHR_external_memory_win32" : "VK_KHR_external_memory_fd",
                        windows ? "VK_KHR_external_semaphore_win32" : "VK_KHR_external_semaphore_fd"));
                if (backend == VulkanUpscaler.FSR31) required.addAll(List.of(KHRGetMemoryRequirements2.VK_KHR_GET_MEMORY_REQUIREMENTS_2_EXTENSION_NAME,
                        KHRDedicatedAllocation.VK_KHR_DEDICATED_ALLOCATION_EXTENSION_NAME));
                // With real instance and device handles, the vendor call returns the device
                // extensions the backend needs, which are appended after the interop names.
                if (sdk) required.addAll(Arrays.asList(VulkanNativeSdk.vendorExtensions(backend.ordinal(), instance.address(), candidate.address())));
                // Duplicates are removed while first-seen order is kept, so each extension name is
                // passed to vkCreateDevice once.
                required = new ArrayList<>(new LinkedHashSet<>(required));
                if (!extensions.containsAll(required)) continue;
                // A failed queue family test skips the device, but verifyExternalResources throws
                // on failure, so no device after the first one to reach it is examined.
                int family = findQueueFamily(candidate, stack, sdk);
                if (family < 0) continue;
                verifyExternalResources(candidate, stack);
                physicalDevice = candidate;
                queueFamily = family;
                // Family properties are fetched again to read the timestamp bit count of the
                // chosen family; without SDK mode this may be zero.
                IntBuffer familyCount = stack.ints(0);
                vkGetPhysicalDeviceQueueFamilyProperties(candidate, familyCount, null);
                VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(familyCount.get(0), stack);
                vkGetPhysicalDeviceQueueFamilyProperties(candidate, familyCount, families);
                timestampBits = families.get(family).timestampValidBits();
                deviceName = properties.properties().deviceNameString();
                // One queue with priority 1.0 is created in the chosen family and fetched below as
                // index 0.
                VkDeviceQueueCreateInfo.Buffer queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                        .queueFamilyIndex(family).pQueuePriorities(stack.floats(1F));
                PointerBuffer names = stack.mallocPointer(required.size());
                for (String extension : required) names.put(stack.UTF8(extension));
                names.flip();
                VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
                        .pQueueCreateInfos(queueInfo).ppEnabledExtensionNames(names);
                if (sdk) {
                    VkPhysicalDeviceFeatures features = VkPhysicalDeviceFeatures.calloc(stack);
                    vkGetPhysicalDeviceFeatures(candidate, features);
                    // The two storage image features are mandatory in SDK mode; the others set
                    // below are copied from what the device reports, so they are turned on only
                    // where supported.
                    if (!features.shaderStorageImageExtendedFormats() || !features.shaderStorageImageWriteWithoutFormat())
                        throw unsupported("sdk_features", "Storage image features required by SDK processing are missing");
                    VkPhysicalDeviceFeatures2 enabled = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
                    enabled.features()
                            .shaderStorageImageExtendedFormats(true).shaderStorageImageWriteWithoutFormat(true);
                    enabled.features().shaderImageGatherExtended(features.shaderImageGatherExtended())
                            .shaderStorageImageReadWithoutFormat(features.shaderStorageImageReadWithoutFormat());
                    if (backend == VulkanUpscaler.FSR31) {
                        enabled.features().shaderInt16(features.shaderInt16());
                        VkPhysicalDevice16BitStorageFeatures storage16 =
                                VkPhysicalDevice16BitStorageFeatures.calloc(stack).sType$Default();
                        VkPhysicalDeviceShaderFloat16Int8Features float16 =
                                VkPhysicalDeviceShaderFloat16Int8Features.calloc(stack).sType$Default()
                                        .pNext(storage16.address());
                        // supported16 reads the supported flags into float16 and storage16, and
                        // those same structs then become the enable chain with int8 turned off, so
                        // every other supported flag in them is enabled.
                        VkPhysicalDeviceFeatures2 supported16 = VkPhysicalDeviceFeatures2.calloc(stack)
                                .sType$Default().pNext(float16.address());
                        vkGetPhysicalDeviceFeatures2(candidate, supported16);
                        float16.shaderInt8(false);
                        enabled.pNext(float16.address());
                    }
                    // The vendor call receives the address of the features chain and returns the
                    // pointer that becomes the device create info's pNext.
                    deviceInfo.pNext(VulkanNativeSdk.vendorFeatures(
                            backend.ordinal(), instance.address(), candidate.address(), enabled.address()));
                }
                // The first candidate that reaches this point becomes the device, and the method
                // returns at once, so later devices are never examined.
                check(vkCreateDevice(candidate, deviceInfo, null, pointer), "vkCreateDevice");
                device = new VkDevice(pointer.get(0), candidate, deviceInfo);
                vkGetDeviceQueue(device, family, 0, pointer);
                queue = new VkQueue(pointer.get(0), device);
                return;
            }
        }
        // Reached only when every enumerated device was skipped.
        throw unsupported("device", "No Vulkan device with the OpenGL device/driver UUID and required extensions");
    }

    static List<byte[]> openGlDeviceIds(MemoryStack stack) {
        int count = glGetInteger(GL_NUM_DEVICE_UUIDS_EXT);
        // The count must be from 1 to 16; anything else, including zero, is treated as
        // unsupported.
        if (count <= 0 || count > 16) throw unsupported("device", "OpenGL did not report valid GPU UUIDs");
        List<byte[]> ids = new ArrayList<>(count);
        ByteBuffer buffer = stack.malloc(VK_UUID_SIZE);
        // The same scratch buffer is reused for each UUID and bytes copies it, so the list entries
        // stay independent. glGetError is checked once after the loop and catches an error from
        // any of the queries.
        for (int i = 0; i < count; i++) {
            glGetUnsignedBytei_vEXT(GL_DEVICE_UUID_EXT, i, buffer);
            ids.add(bytes(buffer));
        }
        checkGl("OpenGL GPU UUID query");
        return ids;
    }

    static byte[] bytes(ByteBuffer buffer) {
        // Copies VK_UUID_SIZE bytes by absolute index, ignoring the buffer's position, so the
        // source must hold at least that many bytes.
        byte[] value = new byte[VK_UUID_SIZE];
        for (int i = 0; i < value.length; i++) value[i] = buffer.get(i);
        return value;
    }

    static Set<String> deviceExtensions(VkPhysicalDevice candidate, MemoryStack stack) {
        IntBuffer count = stack.ints(0);
        check(vkEnumerateDeviceExtensionProperties(candidate, (ByteBuffer) null, count, null), "Vulkan extension count");
        // Extension properties are heap-allocated and freed when the try block ends; the names are
        // copied into Strings first so the set outlives the buffer.
        try (VkExtensionProperties.Buffer properties = VkExtensionProperties.calloc(count.get(0))) {
            check(vkEnumerateDeviceExtensionProperties(candidate, (ByteBuffer) null, count, properties), "Vulkan extensions");
            Set<String> result = new HashSet<>();
            for (int i = 0; i < properties.remaining(); i++) result.add(properties.get(i).extensionNameString());
            return result;
        }
    }

    /**
     * Returns the index of the first family that has at least one queue and both the GRAPHICS and
     * COMPUTE flags and, when timestamps is true, a nonzero timestampValidBits. For example,
     * GRAPHICS|COMPUTE|TRANSFER passes and COMPUTE alone fails; -1 means no family qualified.
     */
    static int findQueueFamily(VkPhysicalDevice candidate, MemoryStack stack, boolean timestamps) {
        IntBuffer count = stack.ints(0);
        vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, null);
        VkQueueFamilyProperties.Buffer properties = VkQueueFamilyProperties.calloc(count.get(0), stack);
        vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, properties);
        for (int i = 0; i < properties.remaining(); i++) {
            if (properties.get(i).queueCount() > 0
                    && (!timestamps || properties.get(i).timestampValidBits() > 0)
                    && (properties.get(i).queueFlags() & (VK_QUEUE_GRAPHICS_BIT | VK_QUEUE_COMPUTE_BIT)) == (VK_QUEUE_GRAPHICS_BIT | VK_QUEUE_COMPUTE_BIT)) {
                return i;
            }
        }
        return -1;
    }

    int memoryHandleType() {
        // Opaque Win32 handles on Windows and opaque file descriptors otherwise; Linux is the only
        // other platform checkOpenGlSupport lets through.
        return windows ? VK_EXTERNAL_MEMORY_HANDLE_TYPE_OPAQUE_WIN32_BIT
                : VK_EXTERNAL_MEMORY_HANDLE_TYPE_OPAQUE_FD_BIT;
    }

    int semaphoreHandleType() {
        return windows ? VK_EXTERNAL_SEMAPHORE_HANDLE_TYPE_OPAQUE_WIN32_BIT
                : VK_EXTERNAL_SEMAPHORE_HANDLE_TYPE_OPAQUE_FD_BIT;
    }

    /**
     * Checks that the shared colour format can be exported with the needed usage, RGBA16F without
     * TRANSFER_DST in SDK mode and RGBA8 with the full mask otherwise, and that semaphores can be
     * exported. It throws instead of returning false, and it records the maximum image size.
     */
    private void verifyExternalResources(VkPhysicalDevice candidate, MemoryStack stack) {
        VkPhysicalDeviceExternalImageFormatInfo external = VkPhysicalDeviceExternalImageFormatInfo.calloc(stack)
                .sType$Default().handleType(memoryHandleType());
        VkPhysicalDeviceImageFormatInfo2 info = VkPhysicalDeviceImageFormatInfo2.calloc(stack).sType$Default()
                .pNext(external.address()).format(sdk ? VK_FORMAT_R16G16B16A16_SFLOAT : VK_FORMAT_R8G8B8A8_UNORM)
                .type(VK_IMAGE_TYPE_2D).tiling(VK_IMAGE_TILING_OPTIMAL)
                .usage(sdk ? IMAGE_USAGE & ~VK_IMAGE_USAGE_TRANSFER_DST_BIT : IMAGE_USAGE);
        VkExternalImageFormatProperties externalProperties = VkExternalImageFormatProperties.calloc(stack).sType$Default();
        VkImageFormatProperties2 properties = VkImageFormatProperties2.calloc(stack)
                .sType$Default().pNext(externalProperties.address());
        int result = vkGetPhysicalDeviceImageFormatProperties2(candidate, info, properties);
        // In SDK mode, R32F, RG16F and R8 must also be exportable as sampled colour attachments;
        // these checks run before the main result is examined, so their failure is reported first.
        if (sdk) {
            info.usage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT);
            for (int format : new int[] {VK_FORMAT_R32_SFLOAT, VK_FORMAT_R16G16_SFLOAT, VK_FORMAT_R8_UNORM}) {
                info.format(format);
                VkImageFormatProperties2 test = VkImageFormatProperties2.calloc(stack).sType$Default();
                VkExternalImageFormatProperties ext = VkExternalImageFormatProperties.calloc(stack).sType$Default();
                test.pNext(ext.address());
                if (vkGetPhysicalDeviceImageFormatProperties2(candidate, info, test) != VK_SUCCESS
                        || (ext.externalMemoryProperties().externalMemoryFeatures() & VK_EXTERNAL_MEMORY_FEATURE_EXPORTABLE_BIT) == 0)
                    throw unsupported("interop", "Required SDK image format cannot be shared: " + format);
            }
        }
        if (result != VK_SUCCESS
                || (externalProperties.externalMemoryProperties().externalMemoryFeatures()
                & VK_EXTERNAL_MEMORY_FEATURE_EXPORTABLE_BIT) == 0)
            throw unsupported("interop", "Shared colour images cannot be exported with the required Vulkan usage");
        // Each limit is the smaller of GL's texture size and Vulkan's extent for the main format;
        // GL 16384 and Vulkan 32768 give 16384. properties still holds the first query's answer
        // because the SDK loop wrote into separate structs.
        maxWidth = min(glGetInteger(GL_MAX_TEXTURE_SIZE), properties.imageFormatProperties().maxExtent().width());
        maxHeight = min(glGetInteger(GL_MAX_TEXTURE_SIZE), properties.imageFormatProperties().maxExtent().height());
        VkPhysicalDeviceExternalSemaphoreInfo semaphoreInfo =
                VkPhysicalDeviceExternalSemaphoreInfo.calloc(stack).sType$Default().handleType(semaphoreHandleType());
        VkExternalSemaphoreProperties semaphoreProperties = VkExternalSemaphoreProperties.calloc(stack).sType$Default();
        vkGetPhysicalDeviceExternalSemaphoreProperties(candidate, semaphoreInfo, semaphoreProperties);
        if ((semaphoreProperties.externalSemaphoreFeatures() & VK_EXTERNAL_SEMAPHORE_FEATURE_EXPORTABLE_BIT) == 0)
            throw unsupported("interop", "Vulkan binary semaphores cannot be exported");
    }

    static void check(int result, String operation) {
        // Any result other than VK_SUCCESS throws, positive status codes included.
        if (result != VK_SUCCESS) throw new IllegalStateException(operation + " failed with VkResult " + result);
    }

    static void checkGl(String operation) {
        // Only the first pending OpenGL error is read, and it is reported in hex.
        int error = glGetError();
        if (error != GL_NO_ERROR)
            throw new IllegalStateException(operation + " failed with OpenGL error 0x" + Integer.toHexString(error));
    }

    static UnsupportedInteropException unsupported(String reason, String message) {
        // Returns instead of throwing, so callers write throw unsupported(...) and the compiler
        // sees the throw.
        return new UnsupportedInteropException(reason, message);
    }

}
