/*
 * Draws an external OES texture through a vertex and fragment shader pair loaded from raw
 * resources. The constructor reads both shaders, puts a video define and the external-image
 * extension line ahead of the fragment source, links the program, and looks up the attribute and
 * uniform locations. Each draw call then runs a fixed sequence of hooks: bind the program, bind
 * the texture to unit 0, upload the two matrices and the vertex pointers, clear and draw a
 * triangle strip, and undo the bindings in reverse. All of these steps use the one program handle,
 * which release deletes.
 */
package com.galriro.filter.curve;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.RawRes;
import android.util.Log;

import com.galriro.filter.util.ShaderUtils;
import com.galriro.filter.gl.BaseFilter;
import com.galriro.filter.gl.GlFilter;

import java.nio.FloatBuffer;

/**
 * A baseFilter that do nothing
 */
public class PassthroughFilter extends BaseFilter implements GlFilter {

    private static final String TAG = PassthroughFilter.class.getSimpleName();
    protected Context context;

    /**
     * Last nonzero size passed to setSize; it is only stored, and nothing in this class's draw
     * path reads it.
     */
    protected int textureWidth;
    protected int textureHeight;

    protected int vertexShaderRes;
    protected int fragmentShaderRes;
    /**
     * GL program id. A value of 0 means linking failed, and the constructor throws in that case;
     * release sets it to -1.
     */
    protected int programHandle;

    /**
     * Filled in by onInit. GL returns -1 for any name the linked program does not have.
     */
    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int texMatrixLocation;
    private int samplerLocation;

    public PassthroughFilter(Context context, @RawRes int vsResId, @RawRes int fsResId) {
        super();
        Log.d(TAG, "start construct video filter");
        this.context = context;
        // The resource ids must be stored before createProgram runs, because it reads them from
        // these fields rather than from the constructor arguments.
        vertexShaderRes = vsResId;
        fragmentShaderRes = fsResId;
        programHandle = createProgram(context);
        if (programHandle == 0) {
            Log.e(TAG, "unable to create program");
            throw new RuntimeException("Unable to create program");
        }
        // Locations can only be queried from a linked program, so onInit runs after the zero
        // check.
        onInit();
    }

    @Override
    public int getTextureTarget() {
        // Should use OES settings cause we are using video
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void setSize(int width, int height) {
        // A zero width or height is ignored and the last real size is kept. Example: setSize(1280,
        // 0) leaves an earlier 1920x1080 unchanged.
        if (width != 0 && height != 0) {
            if (width != textureWidth || height != textureHeight) {
                Log.d(TAG, "video texture size value , new width: " + width + ", new height: " + height + ", old width: " + textureWidth
                        + ",old height: " + textureHeight);
                textureHeight = height;
                textureWidth = width;
            }
        }
    }

    @Override
    public void draw(float[] matrix, FloatBuffer positionBuffer, int firstVertex, int vertexCount, int coordsPerVertex,
            int stride, float[] textureMatrix, FloatBuffer texturePositionBuffer, int textureId, int textureStride) {
        ShaderUtils.checkGlError("draw start");
        // Order matters here. onUseProgram calls glUseProgram, and the glUniform calls in onPreDraw
        // and onDraw act on the program in use. onUnuseProgram later unbinds it.
        onUseProgram();
        onPreDraw(textureId);

        onDraw(matrix, positionBuffer, coordsPerVertex, stride, textureMatrix, texturePositionBuffer, textureStride);
        // The first vertex and the vertex count go through as the two onDrawArrays arguments,
        // which become glDrawArrays' first and count.
        onDrawArrays(firstVertex, vertexCount);
        // Attributes are disabled before the texture and the program are unbound, so later draws
        // by other programs do not inherit arrays that are still enabled and pointing at this
        // call's buffers.
        onDisableAttributes();
        onPostDraw();
        onUnuseProgram();
    }

    @Override
    protected int createProgram(Context context) {
        String vertexShader = ShaderUtils.readRawResource(context, vertexShaderRes);
        String fragmentShader = ShaderUtils.readRawResource(context, fragmentShaderRes);
        // The define and the extension line go ahead of the resource text. The fragment resource
        // must therefore not start with a #version line, because GLSL only accepts that directive
        // first.
        String videoFragmentShader = "#define ANDROID_VIDEO 1 ;\n" +
                         "#extension GL_OES_EGL_image_external : require \n" +
                         fragmentShader; // add video flag
        // The constructor treats a result of 0 as a failure.
        return ShaderUtils.createProgram(vertexShader, videoFragmentShader);
    }

    @Override
    protected void onInit() {
        // Now that we are set up, we can get vertex and texture coordinate locations
        positionLocation = GLES20.glGetAttribLocation(getProgram(), "position");
        // As with position above, the names must match the shader sources exactly, or the location
        // comes back as -1.
        textureCoordLocation = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate");
        mvpMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "uTexMatrix");
        samplerLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture");
        Log.d(TAG, "params location: " + "mGLAttribPosition= " + positionLocation + ",mGLAttribTextureCoordinate= "
                + textureCoordLocation + "muMVPMatrixLoc= " + mvpMatrixLocation + "muTexMatrixLoc= "
                + texMatrixLocation + ", mUniformTextureSampler: " + samplerLocation);

    }

    @Override
    protected void onUseProgram() {
        GLES20.glUseProgram(getProgram());
        ShaderUtils.checkGlError("glUseProgram");
    }

    @Override
    protected void onPreDraw(int textureId) {
        // Texture unit 0 is the one activated, so the sampler uniform is set to 0 to read from it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(samplerLocation, 0);
        // glUniform1i指定uniform变量值，glUniform*i for shader.
    }

    @Override
    protected void onDraw(float[] uMVPMatrix, FloatBuffer position, int coordsPerVertex,
            int vertexStride, float[] uTexMatrix, FloatBuffer texPosition, int texStride) {

        // Both matrices are read as 4x4 column-major arrays from offset 0, so each array needs at
        // least 16 floats. The transpose argument must be false in GLES 2.0.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, uMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, uTexMatrix, 0);
        // glUniformMatrix4fv 函数用于修改着色器程序中uniform变量的值。虽然uniform变量的值在程序运行期间不能
        // 修改，但是接口支持修改uniform变量的值，就是为了在程序的初始化的可以动态配置uniform变量的值。

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Position reads coordsPerVertex floats per vertex, while texture coordinates below are
        // fixed at 2 floats each.
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride,
                position);

        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, texStride, texPosition);

    }

    @Override
    protected void onDrawArrays(int firstVertex, int vertexCount) {
        // The bound target is cleared to transparent black on every draw, so anything drawn into
        // it earlier in the same pass is lost.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With a triangle strip, 4 vertices starting at firstVertex make a quad from two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
    }

    @Override
    protected void onDisableAttributes() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
    }

    @Override
    protected void onPostDraw() {
        // Unbinds the OES target, which is the same target onPreDraw bound.
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    @Override
    protected void onUnuseProgram() {
        GLES20.glUseProgram(0);
    }

    @Override
    public void release() {
        Log.d(TAG, "release program");
        // Must run on the thread that owns the GL context. Afterwards getProgram returns -1, and
        // draw must not be called.
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    public int getProgram() {
        return programHandle;
    }
}
