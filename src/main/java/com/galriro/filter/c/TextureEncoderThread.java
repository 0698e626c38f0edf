package com.galriro.filter.c;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.FilterFactory;
import com.galriro.filter.gl.EglCore;
import com.galriro.filter.gl.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * <h3>TextureEncoderThread</h3> Класс, предназначенный для потоковой обработки видеокодека
 */
public class TextureEncoderThread implements Runnable {


    /**
     * TAG Константа тега для логгирования сообщений
     */
    private static final String TAG = TextureEncoderThread.class.getSimpleName();
    /**
     * instance Объект класса TextureEncoderThread
     */
    private static volatile TextureEncoderThread instance=null;
    /**
     * lock Объект для синхронизации
     */
    private final Object lock = new Object();
    /**
     * running Флаг, если поток выполняется
     */
    private boolean running;
    /**
     * encoder Объект видеокодека
     */
    private VideoEncoderCore encoder;
    /**
     * filterOption Опция фильтра
     */
    private FilterType filterOption;
    /**
     * context Контекст приложения
     */
    private Context context;
    /**
     * error Флаг, если возникла ошибка
     */
    private boolean error = false;

    /**
     * textureId Идентификатор текстуры
     */
    private int textureId;
    /**
     * firstFrame Флаг, если это первый кадр
     */
    private boolean firstFrame = true;
    /**
     * startTimeNs время начала работы
     */
    private long startTimeNs;
    /**
     * eglCore объект EglCore
     */
    private EglCore eglCore;
    /**
     * eglSurface объект EglSurface
     */
    private WindowSurface eglSurface;
    /**
     * renderer объект FilterPipeline
     */
    private FilterPipeline renderer;

    /**
     * handler Обработчик сообщений
     */
    private volatile EncoderHandler handler;
    /**
     * ready Флаг, если обработчик готов
     */
    private boolean ready;

    private TextureEncoderThread(Context context) {
        this.context = context;
    }

    /**
     * isError Метод проверки на наличие ошибки
     *
     * @return Ошибка
     */
    public boolean isError() {
        return error;
    }

    /**
     * clearError Метод очистки ошибки
     */
    public void clearError() {
        error = false;
    }

    /**
     * init Статический метод инициализации класса TextureEncoderThread
     *
     * @param context Контекст приложения
     */
    public static void init(Context context) {
        // Double-checked with a volatile instance. Only the first context is kept and later calls
        // are ignored. getInstance returns null before init.
        if (instance == null) {
            synchronized (TextureEncoderThread.class) {
                if (instance == null) {
                    instance = new TextureEncoderThread(context);
                }
            }
        }
    }

    /**
     * getInstance Статический метод получения объекта  TextureEncoderThread
     *
     * @return Объект TextureEncoderThread
     */
    public static TextureEncoderThread getInstance() {
        return instance;
    }

    /**
     * startRecording2 Метод старта обработчика записи, формирует событие для запуска записи видео
     *
     * @param config Конфигурация кодера
     */
    public void startRecording2(EncoderConfig config) {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (lock) {
            // A second start while running is dropped and its config is never sent.
            if (running) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            // A new thread starts clean, so its stop is sent even after an earlier thread failed.
            error = false;
            new Thread(this, "TextureVideoEncoder").start();
            // run() sets ready and notifies under the same lock. The loop also covers spurious
            // wakeups. Interrupts are swallowed, so this keeps waiting.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        //noinspection ConstantConditions
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_WHAT_START_RECORDING, config));
    }

    /**
     * setFocusPoint Метод установки масштаба картинки
     *
     * @param scaleX float Коэффициент масштаба по оси X
     * @param scaleY float Коэффициент масштаба по оси Y
     */
    public void setFocusPoint(float scaleX, float scaleY) {
        PointF p = new PointF(scaleX, scaleY);
        EncoderHandler h = handler;
        if (h == null) {
            return;
        }
        h.sendMessage(h.obtainMessage(EncoderHandler.MSG_WHAT_FOCUS_POINT, p));
    }

    /**
     * stopRecording Метод остановки записи,формирует событие прекращения записи видео
     */
    public void stopRecording() {
        // Stop is queued before quit, so the encoder drains and releases before the looper ends.
        // After a loop error nothing is sent until clearError or the next start.
        if (!error) {
            if (handler == null) {
                Log.d(TAG, "handle is null");
                return;
            }
            if (handler.obtainMessage(EncoderHandler.MSG_WHAT_STOP_RECORDING) == null)
                Log.d(TAG, "obtain message is null ,pls. check");
            //noinspection ConstantConditions
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_WHAT_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_WHAT_QUIT));
        }
    }

    /**
     * isRunning Метод получения состояния потока
     *
     * @return Если поток выполняется
     */
    public boolean isRunning() {
        boolean result;
        synchronized (lock) {
            result = running;
        }
        return result;
    }

    /**
     * setSharedContext Метод, определяющий разделяемый контекст
     *
     * @param eglContext Разделяемый контекс EGL
     */
    public void setSharedContext(EGLContext eglContext) {
        EncoderHandler h = handler;
        if (h == null) {
            return;
        }
        h.sendMessage(h.obtainMessage(EncoderHandler.MSG_WHAT_UPDATE_SHARED_CONTEXT, eglContext));
    }

    /**
     * setFilterOption Метод установки опции фильтрации
     *
     * @param filterType Опция фильтрации
     */
    public void setFilterOption(FilterType filterType) {
        filterOption = filterType;
    }

    /**
     * changeFilter Метод для изменения фильтра
     *
     * @param filterType Тип фильтра
     */
    public void changeFilter(FilterType filterType) {
        EncoderHandler h;
        synchronized (lock) {
            // Dropped silently while no encoder thread is ready.
            if (!ready) {
                return;
            }
            h = handler;
        }
        h.sendMessage(h.obtainMessage(EncoderHandler.MSG_WHAT_FILTER, filterType));
    }

    /**
     * frameAvailable Метод кадра видео
     *
     * @param transform Массив
     * @param timestamp Метка времени
     */
    public void frameAvailable(float[] transform, long timestamp) {
        EncoderHandler h;
        synchronized (lock) {
            if (!ready) {
                return;
            }
            h = handler;
        }
        // Frames with a zero timestamp never reach the encoder.
        if (timestamp == 0) {
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        // Message arguments are int, so the long is split into high and low halves and reassembled
        // in handleMessage.
        h.sendMessage(h.obtainMessage(EncoderHandler.MSG_WHAT_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform));
    }

    /**
     * setTextureId Метод установки идентификатора текстуры
     *
     * @param textureId Идентификатор текстуры
     */
    public void setTextureId(int textureId) {
        EncoderHandler h;
        synchronized (lock) {
            if (!ready) {
                return;
            }
            h = handler;
        }
        h.sendMessage(h.obtainMessage(EncoderHandler.MSG_WHAT_TEXTURE_ID, textureId, 0, null));
    }

    @Override
    public void run() {
        // The Handler binds to the calling thread's looper, so prepare must come before the
        // handler is created.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;
            lock.notify();
        }
        try {
            // Blocks until MSG_WHAT_QUIT arrives. An exception thrown by any handler ends the
            // thread, sets error and releases the codec, muxer and EGL objects, as no stop follows.
            Looper.loop();
        } catch (Exception e) {
            error = true;
            e.printStackTrace();
            Log.e(TAG, "run: TextureVideoEncoder - error: " + e.getMessage());
            try {
                if (encoder != null) {
                    releaseEncoder();
                }
            } catch (Exception re) {
                Log.e(TAG, "run: release after error failed: " + re.getMessage());
            }
        } finally {
            Log.d(TAG, "Encoder thread exiting");
            // Reset so that isRunning reports false and a later start spawns a fresh thread.
            synchronized (lock) {
                running = false;
                ready = false;
                handler = null;
            }
        }
    }

    /**
     * handleStartRecording Метод старта записи видео
     *
     * @param config Конфигурация кодера
     */
    private void handleStartRecording(EncoderConfig config) {
        Log.d(TAG, "handleStartRecording " + config);
        prepareEncoder(config.eglContext, config.width, config.height, config.bitrate, config.outputFile);
        // The next frame becomes the zero point of the timeline.
        firstFrame = true;
    }

    /**
     * handleFrame Метод получения кадра видео
     *
     * @param transform Массив
     * @param timestamp Метка времени
     */
    private void handleFrame(float[] transform, long timestamp) {
        if (renderer == null) {
            return;
        }
        if (firstFrame) {
            // Later times are offsets from this value. For example, a first timestamp of
            // 5000000000 followed by 5033333333 gives 33333333.
            startTimeNs = timestamp;
            firstFrame = false;
        }
        // Pending output is drained before the next frame is drawn so codec buffers are freed.
        // false returns as soon as no output is ready.
        encoder.drainEncoder(false);

        renderer.drawFrame(textureId, transform);
        long presentationTimeNs = (timestamp - startTimeNs);
        eglSurface.setPresentationTime(presentationTimeNs);
        // Submits the drawn frame to the codec's input surface.
        eglSurface.swapBuffers();
    }

    /**
     * getStartTimeNs Метод получения метки времени первого кадра записи
     *
     * @return Метка времени
     */
    public long getStartTimeNs(){
        return startTimeNs;
    }
    /**
     * handleStopRecording Метод закрытия записи
     */
    private void handleStopRecording() {
        Log.d(TAG, "handleStopRecording");
        firstFrame = true;
        // true signals end of stream and loops until the codec emits it, so every frame reaches
        // the muxer before release.
        encoder.drainEncoder(true);
        releaseEncoder();
    }

    /**
     * handleFocusPoint Метод установки масштаба
     *
     * @param p Коэффициенты масштаба по осям X и Y
     */
    private void handleFocusPoint(PointF p) {
        renderer.setScale(p.x, p.y);
    }

    /**
     * applyTextureId Метод установки значения textureId
     *
     * @param textureId Идентификатор текстуры
     */
    private void applyTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * handleSharedContextUpdate Метод обработки обновления разделяемого контекста
     *
     * @param newSharedContext Новое значение разделяемого контекста
     */
    private void handleSharedContextUpdate(EGLContext newSharedContext) {
        Log.d(TAG, "handleUpdatedSharedContext " + newSharedContext);
        //Прекращаем работу предыдущего контекста
        eglSurface.releaseSurface();
        renderer.releaseFilter(false);
        eglCore.release();
        //Создаем новый контекст
        eglCore = new EglCore(newSharedContext, EglCore.FLAG_RECORDABLE);
        eglSurface.setEglCore(eglCore);
        eglSurface.makeCurrent();

        // Uses the current filterOption.
        renderer = new FilterPipeline(FilterFactory.create(filterOption, context));
    }

    /**
     * prepareEncoder Метод подготовки кодера
     *
     * @param sharedContext Разделяемый контекст
     * @param width         Ширина кадра
     * @param height        Высота кадра
     * @param bitrate       Битрейт
     * @param outputFile    Выходной файл
     */
    private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitrate, File outputFile) {
        try {
            // The IOException escapes Looper.loop unchecked, which sets error and ends the thread.
            encoder = new VideoEncoderCore(width, height, bitrate, outputFile);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
        // A window surface over the codec's input surface, so everything drawn here is fed to the
        // encoder.
        eglSurface = new WindowSurface(eglCore, encoder.getInputSurface(), true);
        eglSurface.makeCurrent();

        // Created only after the surface is current.
        renderer = new FilterPipeline(FilterFactory.create(filterOption, context));
    }

    /**
     * Обработка смены фильтра
     *
     * @param filter Тип фильтра
     */
    private void handleFilterChange(FilterType filter) {
        // Skipped when nothing is recording or the type is unchanged. In that case filterOption is
        // not updated, so the next start uses the previous filter.
        if (renderer != null && filter != filterOption) {
            renderer.setFilter(FilterFactory.create(filter, context));
            filterOption = filter;
        }
    }

    /**
     * Освобождение объектов кодека
     */
    private void releaseEncoder() {
        // The codec and muxer stop first, then the EGL surface, the pipeline and the core.
        encoder.release();
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (renderer != null) {
            renderer.releaseFilter(false);
            renderer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * <h3>EncoderHandler</h3> Класс, реализующий обработчик событий
     */
    private static class EncoderHandler extends Handler {
        /**
         * MSG_WHAT_START_RECORDING Событие старта записи видео
         */
        public static final int MSG_WHAT_START_RECORDING = 0;
        /**
         * MSG_WHAT_STOP_RECORDING Событие остановки записи видео
         */
        public static final int MSG_WHAT_STOP_RECORDING = 1;
        /**
         * MSG_WHAT_FRAME_AVAILABLE Событие добавления следующего кадра видео
         */
        public static final int MSG_WHAT_FRAME_AVAILABLE = 3;

        /**
         * MSG_WHAT_FILTER Событие изменения фильтра видео
         */
        public static final int MSG_WHAT_FILTER = 7;
        /**
         * MSG_WHAT_UPDATE_SHARED_CONTEXT Событие обновления разделяемого контекста
         */
        public static final int MSG_WHAT_UPDATE_SHARED_CONTEXT = 6;
        /**
         * MSG_WHAT_QUIT Событие прекращения работы потока
         */
        public static final int MSG_WHAT_QUIT = 8;
        /**
         * MSG_WHAT_TEXTURE_ID Событие смены текстуры
         */
        public static final int MSG_WHAT_TEXTURE_ID = 4;
        /**
         * MSG_WHAT_FOCUS_POINT Событие изменения масштаба
         */
        public static final int MSG_WHAT_FOCUS_POINT = 2;
        /**
         * encoderRef Объект потока кодера
         */
        private WeakReference<TextureEncoderThread> encoderRef;

        /**
         * EncoderHandler Конструктор класса
         *
         * @param encoder Объект потока кодера
         */
        public EncoderHandler(TextureEncoderThread encoder) {
            // Weak, so a message arriving after the referent is gone is logged and dropped.
            encoderRef = new WeakReference<>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            TextureEncoderThread encoder = encoderRef.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_WHAT_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_WHAT_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_WHAT_FRAME_AVAILABLE:
                    // The mask undoes sign extension of the low half. 0x180000000 arrives as
                    // arg1=1 and arg2=-2147483648; without the mask the OR would produce a
                    // negative value.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    encoder.handleFrame((float[]) obj, timestamp);
                    break;
                case MSG_WHAT_FILTER:
                    encoder.handleFilterChange((FilterType) obj);
                    break;
                case MSG_WHAT_TEXTURE_ID:
                    encoder.applyTextureId(msg.arg1);
                    break;
                case MSG_WHAT_UPDATE_SHARED_CONTEXT:
                    encoder.handleSharedContextUpdate((EGLContext) msg.obj);
                    break;
                case MSG_WHAT_QUIT:
                    // Quitting discards messages still queued behind this one.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_WHAT_FOCUS_POINT:
                    encoder.handleFocusPoint((PointF) obj);
                    break;
                default:
                    // Thrown out of Looper.loop, so an unknown code ends the thread with error
                    // set.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

}
