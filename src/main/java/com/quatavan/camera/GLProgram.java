/*
 * Draws one YUV frame per call on a quad with an OpenGL ES 2 program. buildProgram compiles and
 * links the shaders and looks up the attribute and sampler locations; buildTextures uploads the
 * three planes into single-channel textures; drawFrame binds those textures to three units chosen
 * by position and draws a four-vertex strip. The calls need that order on the thread that owns the
 * GL context, and drawFrame does nothing until buildProgram has succeeded. The quad can be
 * replaced through createBuffers, whose buffer drawFrame reads once per draw.
 */
package com.quatavan.camera;

import android.opengl.GLES20;

import com.quatavan.util.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2 program that draws a frame given as three planes (Y full size, U and V at half width and
 * height) on a quad, converting YUV to RGB (BT.601) in the fragment shader. buildProgram,
 * buildTextures and drawFrame run on the GL thread; createBuffers only fills client-side buffers,
 * so it may be called from any thread.
 */
public class GLProgram {
    public static final String LOG_TAG = "GLProgram";

    /**
     * Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    public static float[] squareVertices = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

    /**
     * Texture coordinates for the same corners; row 0 of the frame is its top.
     */
    private static final float[] COORD_VERTICES = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,};

    /**
     * Passes each position through unchanged and hands its texture coordinate to the fragment
     * shader, which gets it interpolated across the quad.
     */
    private static final String VERTEX_SHADER = "attribute vec4 vPosition;\n"
            + "attribute vec2 a_texCoord;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = vPosition;\n"
            + "  tc = a_texCoord;\n"
            + "}\n";

    /**
     * Samples .r because a LUMINANCE texture repeats its byte in the colour channels. U and V are
     * centred by subtracting 0.5, so y=0.5 with u=v=0 gives grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D tex_y;\n"
            + "uniform sampler2D tex_u;\n"
            + "uniform sampler2D tex_v;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  float y = texture2D(tex_y, tc).r;\n"
            + "  float u = texture2D(tex_u, tc).r - 0.5;\n"
            + "  float v = texture2D(tex_v, tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * Which set of texture units this program uses, so several programs can share a context.
     */
    private final int position;
    private int program = 0;
    private int positionHandle = -1;
    private int coordHandle = -1;
    private int yHandle = -1, uHandle = -1, vHandle = -1;
    /**
     * -1 means not created yet; uploadPlane generates a texture the first time it sees a negative
     * id.
     */
    private int yTexture = -1, uTexture = -1, vTexture = -1;
    /**
     * -1 so that the first buildTextures always counts as a size change.
     */
    private int videoWidth = -1, videoHeight = -1;
    private boolean programBuilt = false;

    /**
     * volatile because createBuffers may replace it from another thread; drawFrame copies it once
     * so a single draw uses a single buffer.
     */
    private volatile FloatBuffer vertexBuffer;
    private FloatBuffer coordBuffer;

    public GLProgram(int position) {
        this.position = position;
        this.coordBuffer = toFloatBuffer(COORD_VERTICES);
        this.vertexBuffer = toFloatBuffer(squareVertices);
    }

    public boolean isProgramBuilt() {
        return programBuilt;
    }

    public void buildProgram() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
        programBuilt = true;
        LogUtil.d(LOG_TAG, "program " + program + " built");
    }

    /**
     * Uploads the planes; the textures are (re)allocated when the frame size changes.
     */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // For example, 640x480 followed by 640x480 keeps the textures and only uploads new data,
        // while a switch to 1280x720 deletes all three textures and generates new ones.
        boolean sizeChanged = width != videoWidth || height != videoHeight;
        if (sizeChanged) {
            videoWidth = width;
            videoHeight = height;
        }
        yTexture = uploadPlane(yTexture, y, width, height, sizeChanged);
        // Chroma sizes use integer division, so a 641x481 frame gives 320x240 U and V planes; each
        // buffer must hold at least that many bytes.
        uTexture = uploadPlane(uTexture, u, width / 2, height / 2, sizeChanged);
        vTexture = uploadPlane(vTexture, v, width / 2, height / 2, sizeChanged);
    }

    /**
     * The quad's corners in the same order as squareVertices.
     */
    public void createBuffers(float[] vertices) {
        // Only rebuilds the client-side buffer; the new corners are used from the next drawFrame,
        // which reads four x,y pairs.
        vertexBuffer = toFloatBuffer(vertices);
    }

    public void drawFrame() {
        if (!programBuilt) {
            return;
        }
        GLES20.glUseProgram(program);
        FloatBuffer vertices = vertexBuffer;
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);

        // Each program takes three consecutive units: position 0 uses units 0 to 2 and position 1
        // uses 3 to 5. position * 3 + 2 must stay below the number of units the context offers.
        int unit = position * 3;
        bindTexture(unit, yTexture, yHandle);
        bindTexture(unit + 1, uTexture, uHandle);
        bindTexture(unit + 2, vTexture, vHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until the GPU has finished this draw before the method returns.
        GLES20.glFinish();
        // The attribute arrays are turned off again so they are not left enabled for other drawing
        // in the same context.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }

    private void bindTexture(int unit, int texture, int samplerHandle) {
        // The sampler uniform takes the unit number, not the texture id, so the unit is both
        // activated here and written to the uniform.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(samplerHandle, unit);
    }

    private int uploadPlane(int texture, ByteBuffer data, int width, int height, boolean reallocate) {
        // A texture is created on first use or after a size change; the old one is deleted first
        // so that resizing does not leave texture names behind.
        if (texture < 0 || reallocate) {
            if (texture >= 0) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // LINEAR without mipmaps and CLAMP_TO_EDGE wrapping are what GLES 2 allows for
            // textures whose sides are not powers of two, such as 640x480; with other settings
            // such a texture samples as black.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // planes are tightly packed one byte per texel, whatever their width
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // glTexImage2D sets the whole level again on every call, even when the size has not
        // changed.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        return texture;
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertexShader);
        GLES20.glAttachShader(prog, fragmentShader);
        GLES20.glLinkProgram(prog);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On failure the exception leaves buildProgram before programBuilt is set, so drawFrame
        // keeps skipping.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(prog);
            GLES20.glDeleteProgram(prog);
            throw new RuntimeException("link failed: " + log);
        }
        return prog;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile failed (" + type + "): " + log);
        }
        return shader;
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // Direct and in native byte order because GL reads client-side arrays from native memory;
        // each float takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // Rewound so that GL reads from the first value.
        buffer.position(0);
        return buffer;
    }
}
