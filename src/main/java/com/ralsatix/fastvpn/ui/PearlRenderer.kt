/*
 * Draws an animated OpenGL ES 2.0 scene: two mirrored cloud meshes, two beads fixed to the clouds,
 * a ring of small orbiting beads, and a bridge and ribbon that appear as a reveal fraction grows.
 * The meshes are built once at construction, from a JSON asset and a generated sphere, into direct
 * float buffers. onSurfaceCreated links the shader program and sets the camera, and
 * onSurfaceChanged builds the view-projection. onDrawFrame derives a clock and a reveal value from
 * phase, then sets the shared model matrix before each draw call. phase and reducedMotion are
 * volatile so that writes from other threads reach the render thread.
 */
package com.ralsatix.fastvpn.ui

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class PearlRenderer(context: Context) : GLSurfaceView.Renderer {
    /**
     * "protected", "opening" and "joining" each set a reveal value, and any other string gives 0;
     * only "waiting" hides the orbiting beads.
     */
    @Volatile var phase = "waiting"
    /**
     * When true, the clock is held at 1.2 seconds, so every animation draws one fixed pose.
     */
    @Volatile var reducedMotion = false

    /**
     * count is the number of vertices, three floats each, in both buffers, not a number of
     * triangles.
     */
    private class Mesh(val vertices: FloatBuffer, val normals: FloatBuffer, val count: Int)
    private val bead = sphere()
    private val artwork = context.assets
        .open("PearlArtwork.json").bufferedReader().use { JSONObject(it.readText()) }
    /**
     * The cloud reads positions and normals at the JSON root, while the bridge and ribbon read
     * nested objects.
     */
    private val cloud = mesh(artwork)
    private val bridge = mesh(artwork.getJSONObject("bridge"))
    private val ribbon = mesh(artwork.getJSONObject("ribbon"))
    private var program = 0

    private val projection = FloatArray(16)
    private val camera = FloatArray(16)
    private val model = FloatArray(16)
    /**
     * vp is projection × camera, rebuilt on each size change; mvp is vp × model, rebuilt on each
     * draw.
     */
    private val vp = FloatArray(16)
    private val mvp = FloatArray(16)

    private fun mesh(json: JSONObject): Mesh {
        val p = json.getJSONArray("positions")
        val n = json.getJSONArray("normals")
        val i = json.optJSONArray("indices")
        // With indices there is one vertex per index; without them, for example, 36 position
        // floats give 12 vertices.
        val count = i?.length() ?: p.length() / 3
        // Expands indexed data into a flat triangle list.
        fun buffer(source: JSONArray): FloatBuffer {
            val data = FloatArray(count * 3)
            for (vertex in 0 until count) {
                // Indexed vertices may repeat a position, so the output can be longer than the
                // source.
                val index = i?.getInt(vertex) ?: vertex
                for (axis in 0..2) data[vertex * 3 + axis] =
                    source.getDouble(index * 3 + axis).toFloat()
            }
            return ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(data); position(0) }
        }
        return Mesh(buffer(p), buffer(n), count)
    }

    /**
     * Each of the segments × segments cells adds two triangles, so the default 16 gives 256 cells
     * and 1536 vertices.
     */
    private fun sphere(segments: Int = 16): Mesh {
        val vertices = ArrayList<Float>()
        fun point(a: Int, b: Int): FloatArray {
            // u runs from 0 to π down from the +y pole, and v runs from 0 to 2π around y.
            val u = Math.PI * a / segments
            val v = 2.0 * Math.PI * b / segments
            return floatArrayOf(
                (Math.sin(u) * Math.cos(v)).toFloat(),
                Math.cos(u).toFloat(),
                (Math.sin(u) * Math.sin(v)).toFloat()
            )
        }
        for (a in 0 until segments) {
            for (b in 0 until segments) {
                listOf(
                    a to b, a + 1 to b, a + 1 to b + 1,
                    a to b, a + 1 to b + 1, a to b + 1
                ).forEach { (x, y) -> vertices.addAll(point(x, y).toList()) }
            }
        }
        // A unit sphere's normals equal its positions.
        fun buffer() = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(vertices.toFloatArray()); position(0) }
        // Calling buffer() twice gives two separate buffers that hold the same data.
        return Mesh(buffer(), buffer(), vertices.size / 3)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // The clock restarts whenever a surface is created.
        epoch = System.nanoTime()
        val vertex = shader(
            GLES20.GL_VERTEX_SHADER,
            """
            attribute vec3 position; attribute vec3 normal;
            uniform mat4 mvp; uniform mat4 model;
            varying vec3 vNormal;
            void main(){gl_Position=mvp*vec4(position,1.0);vNormal=mat3(model)*normal;}
        """
        )
        // Lighting is a smoothstepped half-Lambert term that blends two fixed colours, and diffuse
        // only scales the result between 0.84 and 1.0.
        val fragment = shader(
            GLES20.GL_FRAGMENT_SHADER,
            """
            precision mediump float; varying vec3 vNormal; uniform vec3 diffuse; uniform float opacity;
            void main(){
                float amount=clamp(0.5+0.5*dot(normalize(vNormal),normalize(vec3(-0.28,0.7,0.64))),0.0,1.0);
                amount=amount*amount*(3.0-2.0*amount);
                vec3 finish=mix(vec3(0.64,0.54,0.71),vec3(0.97,0.95,0.97),amount);
                finish*=0.84+0.16*diffuse;
                gl_FragColor=vec4(finish,opacity);
            }
        """
        )
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        // A linked program keeps its shaders, so they can be deleted here.
        GLES20.glDeleteShader(vertex); GLES20.glDeleteShader(fragment)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        // The eye sits at (0, 0.15, 8.8) and looks slightly down at (0, -0.15, 0), with +y up.
        Matrix.setLookAtM(camera, 0, 0f, 0.15f, 8.8f, 0f, -0.15f, 0f, 0f, 1f, 0f)
    }

    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source); GLES20.glCompileShader(it)
        }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // This uses a 33° vertical field of view and the width/height aspect.
        Matrix.perspectiveM(projection, 0, 33f, width.toFloat() / height, 0.1f, 100f)
        Matrix.multiplyMM(vp, 0, projection, 0, camera, 0)
    }

    private var epoch = 0L

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glUseProgram(program)
        // The 1.2 offset makes the frozen pose match the first frame of the running animation.
        val seconds = if (reducedMotion) 1.2 else (System.nanoTime() - epoch) / 1e9 + 1.2
        // "opening" swings between 0.12 and 1.0 over a 6-second period; at seconds = 1.2 it is
        // about 0.42.
        val reveal = when (phase) {
            "protected" -> 1.0
            "opening" -> (0.5 - 0.5 * cos(seconds * PI / 3)) * 0.88 + 0.12
            "joining" -> 0.6
            else -> 0.0
        }

        val cloudModel = FloatArray(16)
        Matrix.setIdentityM(cloudModel, 0)
        // rotateM takes degrees, so each radian angle is multiplied by 180/π.
        Matrix.translateM(cloudModel, 0, 0f, (0.1 + sin(seconds * 1.1) * 0.065).toFloat(), 0f)
        Matrix.rotateM(cloudModel, 0, ((-0.07 + sin(seconds * 0.9) * 0.035) * 180 / PI).toFloat(), 0f, 0f, 1f)
        Matrix.rotateM(cloudModel, 0, ((-0.32 + sin(seconds * 0.65) * 0.12) * 180 / PI).toFloat(), 0f, 1f, 0f)
        Matrix.rotateM(cloudModel, 0, ((-0.16 + sin(seconds * 0.7) * 0.045) * 180 / PI).toFloat(), 1f, 0f, 0f)
        Matrix.scaleM(cloudModel, 0, 1.04f, 1.04f, 1.04f)
        // Side 0 sits at -x, and side 1 sits at +x and is mirrored; the offset shrinks from 1.16
        // at reveal 0 to 1.0 at reveal 1.
        for (side in 0..1) {
            System.arraycopy(cloudModel, 0, model, 0, 16)
            Matrix.translateM(model, 0, ((side * 2 - 1) * (1.16 - 0.16 * reveal)).toFloat(), -0.1f, 0f)
            Matrix.scaleM(model, 0, if (side == 0) 1f else -1f, 1f, 1f)
            draw(cloud, floatArrayOf(0.94f, 0.91f, 0.93f))
        }

        // These beads start from cloudModel, so they move with the clouds.
        for (direction in listOf(-1f, 1f)) {
            System.arraycopy(cloudModel, 0, model, 0, 16)
            Matrix.translateM(model, 0, 0.58f * direction, 0.32f, 0.39f)
            Matrix.scaleM(model, 0, 0.095f, 0.095f, 0.095f)
            draw(bead, floatArrayOf(0.75f, 0.65f, 0.78f))
        }
        if (phase != "waiting") {
            // The index × 2.399 offset spreads the 22 beads around the ring, and the ring turns at
            // 1.2 rad/s while joining and 0.3 rad/s otherwise.
            repeat(22) { index ->
                val angle = index * 2.399 + (if (phase == "joining") 1.2 else 0.3) * seconds
                // The radius takes four steps from 1.1 to 1.37, and the orbit is stretched to an
                // ellipse (x × 1.25, z × 0.55).
                val radius = 1.1 + (index % 4) * 0.09
                // The identity start keeps these beads separate from the cloud motion.
                Matrix.setIdentityM(model, 0)
                Matrix.translateM(model, 0, (cos(angle) * radius * 1.25).toFloat(),
                    ((index % 7) * 0.2 - 0.5 + sin(seconds + index) * 0.13).toFloat(),
                    (sin(angle) * radius * 0.55).toFloat())
                val size = (0.025 + (index % 4) * 0.01).toFloat()
                Matrix.scaleM(model, 0, size, size, size)
                // Opacity moves between 0.3 and 0.8.
                draw(bead, floatArrayOf(0.75f, 0.65f, 0.78f), alpha = (0.3 + sin(seconds + index).pow(2) * 0.5).toFloat())
            }
        }
        if (reveal > 0) {
            System.arraycopy(cloudModel, 0, model, 0, 16)
            // This rounds down to whole triangles; for example, 300 vertices at reveal 0.6 give
            // 180. The floor of 3 keeps one triangle visible at small reveal values.
            val drawn = ((bridge.count * reveal).toInt() / 3) * 3
            draw(bridge, floatArrayOf(0.87f, 0.76f, 0.92f), count = drawn.coerceAtLeast(3))
            // The ribbon shows only near full reveal, so during "opening" it appears only around
            // the peak of each cycle.
            if (reveal > 0.85) draw(ribbon, floatArrayOf(1f, 1f, 1f), alpha = 0.7f)
        }
    }

    /**
     * draw uses whatever model holds, so the caller must set model first; count must not exceed
     * the vertices in mesh.
     */
    private fun draw(mesh: Mesh, color: FloatArray, alpha: Float = 1f, count: Int = mesh.count) {
        // Uniform and attribute locations are looked up by name on every call.
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "model"), 1, false, model, 0)
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "diffuse"), 1, color, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "opacity"), alpha)
        val position = GLES20.glGetAttribLocation(program, "position")
        val normal = GLES20.glGetAttribLocation(program, "normal")
        GLES20.glEnableVertexAttribArray(position); GLES20.glEnableVertexAttribArray(normal)
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, mesh.vertices)
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, mesh.normals)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count)
    }
}
