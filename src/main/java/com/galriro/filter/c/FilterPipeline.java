package com.galriro.filter.c;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.galriro.filter.util.ShaderUtils;
import com.galriro.filter.gl.FrameDrawer;
import com.galriro.filter.gl.GlFilter;

/**
 * <h3>FilterPipeline</h3> Класс содержит логику обработки фильтра
 */
public class FilterPipeline {

    /**
     * drawer Объект отрисовки
     */
    private final FrameDrawer drawer = new FrameDrawer();

    /**
     * mvpMatrix Объект матрицы Мвп
     */
    public final float[] mvpMatrix = new float[16];
    /**
     * filter Объект фильтра
     */
    private GlFilter filter;

    /**
     * FilterPipeline Конструктор класс
     */
    public FilterPipeline(GlFilter filter) {
        this.filter = filter;
        // Starts as identity, so frames draw unscaled until setScale is called.
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * releaseFilter Метод освобождения ресурсов объекта фильтра
     */
    public void releaseFilter(boolean isRelease) {
        // With false the reference is only dropped and release() is not called. Afterwards
        // getFilter returns null.
        if (filter != null) {
            if (isRelease) {
                filter.release();
            }
            filter = null;
        }
    }

    /**
     * getFilter Метод получения объекта фильтра
     *
     * @return Объект фильтра
     */
    public GlFilter getFilter() {
        return filter;
    }

    /**
     * setFilter Метод установки фильтра
     *
     * @param filter Объект фильтра
     */
    public void setFilter(GlFilter filter) {
        // Requires a current filter. The old one is released before the new one is stored, so it
        // must not be used afterwards.
        this.filter.release();
        this.filter = filter;
    }

    /**
     * getTextureId Метод получения идентификатора текстуры
     *
     * @return Идентификатор текстуры
     */
    public int getTextureId() {
        // Allocates a new texture on every call, using the current filter's target.
        return ShaderUtils.createTexture(filter.getTextureTarget());
    }

    /**
     * loadBitmapTexture Метод загрузки изображения в виде текстуры
     *
     * @param bitmap объект Bitmap
     * @return идентификатор текстуры
     */
    public int loadBitmapTexture(Bitmap bitmap) {
        return ShaderUtils.loadTexture(filter.getTextureTarget(), bitmap);
    }

    /**
     * setScale Метод установки скалирования
     *
     * @param scaleX Коэффициент скалирования по оси X
     * @param scaleY Коэффициент скалирования по оси Y
     */
    public void setScale(float scaleX, float scaleY) {
        // Resetting to identity first makes each call replace the previous scale instead of
        // compounding it. Z stays at 1.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1);
    }

    /**
     * setSize Метод установки размеров
     *
     * @param viewWidth  ширина View
     * @param viewHeight высота View
     */
    public void setSize(int viewWidth, int viewHeight) {
        filter.setSize(viewWidth, viewHeight);
    }

    /**
     * drawFrame Метод отрисовки экрана
     *
     * @param textureId Идентификатор текстуры
     * @param texMatrix Матрица текстуры, полученная из объекта SurfaceTexture
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        // Draws FrameDrawer's full quad with mvpMatrix and the caller's texture transform.
        filter.draw(mvpMatrix, drawer.getVertexBuffer(), 0, drawer.getVertexCount(), drawer.getCoordsPerVertex(), drawer.getVertexStride(), texMatrix, drawer.getTexCoordBuffer(), textureId, drawer.getTexCoordStride());
    }
}
