package com.pelredor.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A textured vertex grid drawn as indexed triangles, two per quad. The data lives in direct
 * buffers and can also be uploaded to VBOs on GL11. Colour data is not kept, so useColor is
 * ignored and the colour array stays disabled.
 */
public class Grid {
    private static final int FLOAT_SIZE = 4;
    private static final int CHAR_SIZE = 2;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;
    private CharBuffer mIndexBuffer;

    private int mW;
    private int mIndexCount;

    /** VBO names; 0 means the plain arrays are used. */
    private int mVertBufferIndex;
    private int mTexCoordBufferIndex;
    private int mIndexBufferIndex;

    public Grid(int vertsAcross, int vertsDown) {
        mW = vertsAcross;
        int size = vertsAcross * vertsDown;
        // Direct buffers in native order, because GL reads them from native code.
        mVertexBuffer = ByteBuffer.allocateDirect(FLOAT_SIZE * size * 3)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordBuffer = ByteBuffer.allocateDirect(FLOAT_SIZE * size * 2)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        int quadW = vertsAcross - 1;
        int quadH = vertsDown - 1;
        // For example, Grid(2, 2) has 4 vertices, 1 quad and 6 indices: 0,1,2 and 1,2,3.
        mIndexCount = quadW * quadH * 6;
        mIndexBuffer = ByteBuffer.allocateDirect(CHAR_SIZE * mIndexCount)
                .order(ByteOrder.nativeOrder()).asCharBuffer();

        // Each quad a-b over c-d becomes the triangles a,b,c and b,c,d.
        int n = 0;
        for (int y = 0; y < quadH; y++) {
            for (int x = 0; x < quadW; x++) {
                // Indices are 16-bit unsigned, matching GL_UNSIGNED_SHORT, so a grid can have at
                // most 65536 vertices.
                char a = (char) (y * mW + x);
                char b = (char) (y * mW + x + 1);
                char c = (char) ((y + 1) * mW + x);
                char d = (char) ((y + 1) * mW + x + 1);

                mIndexBuffer.put(n++, a);
                mIndexBuffer.put(n++, b);
                mIndexBuffer.put(n++, c);

                mIndexBuffer.put(n++, b);
                mIndexBuffer.put(n++, c);
                mIndexBuffer.put(n++, d);
            }
        }
    }

    /**
     * Sets vertex (i across, j down). Changes made after generateHardwareBuffers only show once
     * the buffers are generated again.
     */
    public void set(int i, int j, float x, float y, float z, float u, float v) {
        // For example, i = 1 and j = 1 with mW = 2 give vertex 3. The puts are absolute, so buffer
        // positions stay 0, where the GL pointers start reading.
        int index = mW * j + i;

        mVertexBuffer.put(index * 3, x);
        mVertexBuffer.put(index * 3 + 1, y);
        mVertexBuffer.put(index * 3 + 2, z);

        mTexCoordBuffer.put(index * 2, u);
        mTexCoordBuffer.put(index * 2 + 1, v);
    }

    public static void beginDrawing(GL10 gl, boolean useTexture, boolean useColor) {
        // useColor is not read; see the class comment.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if (useTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    public void draw(GL10 gl, boolean useTexture, boolean useColor) {
        if (!usingHardwareBuffers()) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);

            if (useTexture) {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
            }

            gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
        } else {
            // Only reached when VBOs exist, which generateHardwareBuffers creates only on GL11.
            GL11 gl11 = (GL11) gl;

            // The pointers take offsets into the buffer bound at the time of the call.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
            gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

            if (useTexture) {
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTexCoordBufferIndex);
                gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            }

            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
            gl11.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, 0);

            // Unbinding afterwards matters because, while a buffer is bound, later plain-array
            // draws would have their pointers read as offsets into it.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    public static void endDrawing(GL10 gl) {
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public boolean usingHardwareBuffers() {
        // All three names are set together, so checking one is enough.
        return mVertBufferIndex != 0;
    }

    /**
     * Forgets the VBO names without calling GL, e.g. after the context was lost and the names
     * died with it.
     */
    public void invalidateHardwareBuffers() {
        mVertBufferIndex = 0;
        mTexCoordBufferIndex = 0;
        mIndexBufferIndex = 0;
    }

    public void releaseHardwareBuffers(GL10 gl) {
        // Without GL11 there are no VBOs to delete; the names are still cleared.
        if (usingHardwareBuffers() && gl instanceof GL11) {
            int[] buffers = { mVertBufferIndex, mTexCoordBufferIndex, mIndexBufferIndex };
            ((GL11) gl).glDeleteBuffers(buffers.length, buffers, 0);
        }
        invalidateHardwareBuffers();
    }

    /**
     * Uploads the grid into VBOs. Does nothing without GL11, so draw keeps using the plain arrays.
     */
    public void generateHardwareBuffers(GL10 gl) {
        if (!usingHardwareBuffers() && gl instanceof GL11) {
            GL11 gl11 = (GL11) gl;
            int[] buffers = new int[3];
            gl11.glGenBuffers(3, buffers, 0);

            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[0]);
            // glBufferData copies the data now, which is why later calls to set are not seen.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * FLOAT_SIZE,
                    mVertexBuffer, GL11.GL_STATIC_DRAW);

            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[1]);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mTexCoordBuffer.capacity() * FLOAT_SIZE,
                    mTexCoordBuffer, GL11.GL_STATIC_DRAW);

            // Unbound so later plain-array draws aren't read as offsets into this buffer.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity() * CHAR_SIZE,
                    mIndexBuffer, GL11.GL_STATIC_DRAW);

            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

            mVertBufferIndex = buffers[0];
            mTexCoordBufferIndex = buffers[1];
            mIndexBufferIndex = buffers[2];
        }
    }
}
