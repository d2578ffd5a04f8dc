package app.recorder;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs SDK work and listener callbacks off the calling thread.
 */
public class TaskRunner {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("tnt-task-%d").setDaemon(true).build());
    private static Handler mainHandler;

    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        execute(task, "task");
    }

    /**
     * The name says what the task is for; it is not used to run it.
     */
    public static void execute(Runnable task, String name) {
        POOL.execute(task);
    }

    public static void run(Runnable task, String name) {
        execute(task, name);
    }

    public static void runTask(Runnable task, String name) {
        execute(task, name);
    }

    public static void runAsync(Runnable task, String name) {
        execute(task, name);
    }

    /**
     * Runs the task on the main thread.
     */
    public static void post(Runnable task) {
        synchronized (TaskRunner.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(task);
    }

    /**
     * A single-thread executor whose threads carry the given name.
     */
    public static ThreadPoolExecutor newExecutor(String name) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").build());
    }

    public static ThreadPoolExecutor createExecutor(String name) {
        return newExecutor(name);
    }
}
