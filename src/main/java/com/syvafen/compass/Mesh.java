/*
 * Holds geometry for fixed-function OpenGL ES 1.x in direct, native-order buffers, the form GL10's
 * client arrays need. The XML constructor reads each attribute through read: the first call moves
 * the parser to the mesh element, and later calls find it already there, so all five read the same
 * element. draw enables only the arrays the mesh has, draws by index, and then disables every
 * array so the next draw starts clean.
 */
package com.syvafen.compass;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Indexed geometry for GL10. From arrays, or from an XML resource holding one element
 * {@code <mesh vertices="x y z …" normals="…" colors="r g b a …" texcoords="u v …" indices="…"/>};
 * vertices and indices are required, the other arrays optional.
 */
class Mesh {
    /** The primitive the indices describe. */
    public int drawMode = GL10.GL_TRIANGLES;
    private final FloatBuffer vertices, normals, colors, texCoords;
    private final ShortBuffer indices;
    private final int indexCount;

    Mesh(float[] vertices, float[] normals, float[] colors, float[] texCoords, short[] indices) {
        this.vertices = floats(vertices);
        this.normals = floats(normals);
        this.colors = floats(colors);
        this.texCoords = floats(texCoords);
        // Each index takes two bytes, and the position is reset to 0 so that GL reads from the
        // start.
        this.indices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        this.indices.put(indices).position(0);
        // This is a count of indices, not of primitives: with GL_TRIANGLES, 6 indices draw 2
        // triangles.
        indexCount = indices.length;
    }

    /** Reads the mesh element of an XML resource; its vertices are multiplied by scale. */
    Mesh(XmlResourceParser parser, float scale) {
        // Only the vertices are scaled. The indices are read with a scale of 1 and then converted
        // to shorts.
        this(read(parser, "vertices", scale), read(parser, "normals", 1), read(parser, "colors", 1),
                read(parser, "texcoords", 1), indices(read(parser, "indices", 1)));
    }

    /** Draws the mesh; unlit draws it with lighting off. */
    void draw(GL10 gl, boolean unlit) {
        // Nothing here turns lighting back on, so a later draw that needs lighting must enable it
        // itself.
        if (unlit) gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Each vertex is three floats, tightly packed with a stride of 0.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        if (normals != null) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
        }
        if (colors != null) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            // Each colour is four floats: r, g, b, a.
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
        }
        if (texCoords != null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        }
        gl.glDrawElements(drawMode, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
        // All four arrays are disabled whether or not they were enabled, so draw never leaves an
        // array switched on.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    private static FloatBuffer floats(float[] values) {
        if (values == null) return null;
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static short[] indices(float[] values) {
        short[] result = new short[values.length];
        // The cast keeps the low 16 bits. For example, index 40000 becomes -25536 as a short, and
        // GL_UNSIGNED_SHORT reads those bits back as 40000.
        for (int i = 0; i < values.length; i++) result[i] = (short) values[i];
        return result;
    }

    /** The numbers of one attribute of the mesh element, times scale; null where it is absent. */
    private static float[] read(XmlResourceParser parser, String attribute, float scale) {
        try {
            // The parser advances only until the mesh start tag; once it is there, later calls do
            // not move it.
            while (parser.getEventType() != XmlPullParser.START_TAG || !"mesh".equals(parser.getName())) {
                if (parser.next() == XmlPullParser.END_DOCUMENT) throw new IllegalArgumentException("No mesh element");
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
        String text = parser.getAttributeValue(null, attribute);
        if (text == null) {
            if (attribute.equals("vertices") || attribute.equals("indices")) {
                throw new IllegalArgumentException("Mesh without " + attribute);
            }
            return null;
        }
        // Numbers may be separated by whitespace, commas or both, and trim prevents an empty first
        // token. For example, " 1, 2  3" gives 1, 2 and 3, each times scale.
        String[] parts = text.trim().split("[\\s,]+");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i]) * scale;
        return values;
    }
}
