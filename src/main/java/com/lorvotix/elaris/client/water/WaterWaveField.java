/*
 * Builds a random wave spectrum for three scales once, then on each update advances it in time and
 * turns it into field textures through a chain of compute dispatches. seed fills the spectrum
 * array from a fixed-seed generator. update runs the evolve program into work[0], then fourteen
 * fft passes that ping-pong between the two work arrays, then the finish program into one of two
 * field arrays. It flips which field array is current, so the previous result stays readable along
 * with its time. close releases the textures and programs, and it also undoes a partly built
 * constructor.
 */
package com.lorvotix.elaris.client.water;

import static org.lwjgl.opengl.GL43.*;

import com.lorvotix.elaris.client.pipeline.TextureUploadState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Random;

import org.lwjgl.system.MemoryUtil;

/**
 * Three ocean wave cascades, evolved and transformed by FFT on the GPU into double-buffered
 * RGBA16F array textures.
 */
public final class WaterWaveField implements AutoCloseable {
    /**
     * 128 is 2^7, which matches the seven fft stages per axis in update.
     */
    public static final int SIZE = 128;
    /**
     * Lengths of the three layers: 128, 32 and 8.
     */
    public static final float[] LENGTHS = {SIZE, SIZE * 0.25f, SIZE * 0.0625f};
    /**
     * Ping-pong pair for the evolve and fft passes.
     */
    private final int[] work = new int[2];
    private final int[] fields = new int[2];
    private int spectrum;
    /**
     * Index into fields of the newest result; flipped at the start of each update.
     */
    private int current;
    private WaterGpu evolve;
    private WaterGpu fft;
    private WaterGpu finish;
    private final long start = System.nanoTime();
    private float time;
    private float previousTime;

    public WaterWaveField() throws IOException {
        try (WaterGpu.State state = new WaterGpu.State(); TextureUploadState upload = new TextureUploadState()) {
            try {
                evolve = new WaterGpu("spectrum");
                fft = new WaterGpu("fft");
                finish = new WaterGpu("field");
                spectrum = WaterGpu.array(GL_RGBA32F, SIZE, 3, false);
                for (int i = 0; i < 2; i++) {
                    work[i] = WaterGpu.array(GL_RGBA32F, SIZE, 3, false);
                    fields[i] = WaterGpu.array(GL_RGBA16F, SIZE, 3, true);
                }
                // The two updates fill both field arrays. The first flips current to 1 and writes
                // fields[1], and the second flips it to 0 and writes fields[0], so previousTexture
                // holds data from the start.
                seed();
                update();
                update();
            } catch (IOException | RuntimeException error) {
                // Frees whatever was created before the failure; close skips zero handles and null
                // programs.
                close();
                throw error;
            }
        }
    }

    private void seed() {
        // 128*128*3 texels of four floats each makes 196608 floats; the buffer is freed in
        // finally.
        FloatBuffer data = MemoryUtil.memAllocFloat(SIZE * SIZE * 3 * 4);
        try {
            // A fixed seed gives the same spectrum on every run.
            Random random = new Random(0xE1A215L);
            for (int layer = 0; layer < 3; layer++) {
                int base = data.position();
                double energy = 0;
                for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                    // Indices above SIZE/2 wrap to negative frequencies. For example x=100 becomes
                    // -28, so in layer 0 kx = 2π·(-28)/128 ≈ -1.37.
                    double kx = 2 * Math.PI * (x <= SIZE / 2 ? x : x - SIZE) / LENGTHS[layer];
                    double kz = 2 * Math.PI * (y <= SIZE / 2 ? y : y - SIZE) / LENGTHS[layer];
                    double k2 = kx * kx + kz * kz;
                    // Cosine between the wave vector and the direction (0.94, 0.342); it is 0 for
                    // the k=0 term.
                    double alignment = k2 == 0 ? 0 : (kx * 0.94 + kz * 0.342) / Math.sqrt(k2);
                    double damping = layer == 0 ? 1.10 : layer == 1 ? 0.30 : 0.07;
                    // Power is 0 at k=0, which avoids dividing by k2 squared. The exp term damps
                    // very small and very large k with the layer's damping, and the alignment term
                    // weights waves along the direction at 1 and across it at 0.12.
                    double power = k2 == 0 ? 0 : Math.exp(-1 / (k2 * 18 * 18) - k2 * damping * damping)
                            * (0.12 + 0.88 * alignment * alignment) / (k2 * k2);
                    double re = random.nextGaussian() * Math.sqrt(power / 2);
                    double im = random.nextGaussian() * Math.sqrt(power / 2);
                    data.put((float) re).put((float) im).put(0).put(0);
                    energy += re * re + im * im;
                }
                // Scales the layer so that the square root of twice its energy maps to 0.130,
                // 0.045 or 0.012 times SIZE². The 1e-20 floor keeps an all-zero layer from
                // dividing by zero.
                double amplitude = (layer == 0 ? 0.130 : layer == 1 ? 0.045 : 0.012) * SIZE * SIZE
                        / Math.sqrt(Math.max(2 * energy, 1.0e-20));
                // Rescales only this layer's entries, from base up to the write position, using
                // absolute get and put so the position is left unchanged.
                for (int i = base; i < data.position(); i += 4) {
                    data.put(i, (float) (data.get(i) * amplitude));
                    data.put(i + 1, (float) (data.get(i + 1) * amplitude));
                }
            }
            data.flip();
            glBindTexture(GL_TEXTURE_2D_ARRAY, spectrum);
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, 0, 0, 0, 0, SIZE, SIZE, 3, GL_RGBA, GL_FLOAT, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    public void update() {
        previousTime = time;
        // Seconds since construction.
        time = (System.nanoTime() - start) * 1.0e-9f;
        current = 1 - current;
        evolve.use();
        glUniform1f(evolve.at("Time"), time);
        glBindImageTexture(0, spectrum, 0, true, 0, GL_READ_ONLY, GL_RGBA32F);
        glBindImageTexture(1, work[0], 0, true, 0, GL_WRITE_ONLY, GL_RGBA32F);
        // Dispatches SIZE/8 = 16 groups along each of x and y, and 3 along z for the three layers.
        evolve.groups(SIZE / 8, SIZE / 8, 3);
        int source = 0;
        fft.use();
        // Two axes times seven stages makes fourteen passes. Because that count is even, source
        // ends back at 0 and the result lies in work[0].
        for (int axis = 0; axis < 2; axis++) for (int stage = 0; stage < 7; stage++) {
            glUniform1i(fft.at("Axis"), axis);
            glUniform1i(fft.at("Stage"), stage);
            glBindImageTexture(0, work[source], 0, true, 0, GL_READ_ONLY, GL_RGBA32F);
            glBindImageTexture(1, work[1 - source], 0, true, 0, GL_WRITE_ONLY, GL_RGBA32F);
            fft.groups(SIZE / 8, SIZE / 8, 3);
            source = 1 - source;
        }
        finish.use();
        glBindImageTexture(0, work[source], 0, true, 0, GL_READ_ONLY, GL_RGBA32F);
        glBindImageTexture(1, fields[current], 0, true, 0, GL_WRITE_ONLY, GL_RGBA16F);
        finish.groups(SIZE / 8, SIZE / 8, 3);
        // The image writes must be visible before mipmaps are built from fields[current]; the
        // fetch barrier then orders sampling after the mipmap step.
        glMemoryBarrier(GL_TEXTURE_UPDATE_BARRIER_BIT);
        glBindTexture(GL_TEXTURE_2D_ARRAY, fields[current]);
        glGenerateMipmap(GL_TEXTURE_2D_ARRAY);
        glMemoryBarrier(GL_TEXTURE_FETCH_BARRIER_BIT);
    }

    public int texture() {
        return fields[current];
    }

    public int previousTexture() {
        return fields[1 - current];
    }

    public float time() {
        return time;
    }

    public float previousTime() {
        return previousTime;
    }

    @Override
    public void close() {
        if (spectrum != 0) glDeleteTextures(spectrum);
        spectrum = 0;
        for (int i = 0; i < 2; i++) {
            if (work[i] != 0) glDeleteTextures(work[i]);
            if (fields[i] != 0) glDeleteTextures(fields[i]);
            work[i] = fields[i] = 0;
        }
        if (evolve != null) evolve.close();
        if (fft != null) fft.close();
        if (finish != null) finish.close();
        evolve = fft = finish = null;
    }
}
