/*
 * Installs a process-wide handler for uncaught exceptions that writes a short report through
 * CrashLog and then passes the exception on to the default handler that was set before it. If
 * there was none, or that handler throws, it kills its own process instead.
 */
package com.gartalin.playback;

/**
 * 兜底的未捕获异常处理器：把漏掉的致命异常写进日志，
 * 然后交还给原来的默认处理器；没有原处理器时自行结束进程。
 */
public final class CrashGuard implements Thread.UncaughtExceptionHandler {

    private static volatile boolean installed = false;
    /**
     * Captured during the single install; uncaughtException delegates to it.
     */
    private static Thread.UncaughtExceptionHandler previous;

    private CrashGuard() {}

    /** 安装兜底处理器。可重复调用，只会安装一次。 */
    public static void install() {
        if (installed) return;
        installed = true;
        try {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashGuard());
            CrashLog.w("CrashGuard", "\u5df2\u5b89\u88c5\u515c\u5e95\u5f02\u5e38\u5904\u7406");
        } catch (Throwable t) {
            // 安装本身失败也不能让进程起不来
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\u672a\u6355\u83b7\u5f02\u5e38 thread=").append(t == null ? "?" : t.getName()).append(' ')
              .append(e.getClass().getName());
            String msg = e.getMessage();
            if (msg != null) sb.append(": ").append(msg);
            sb.append('\n');
            StackTraceElement[] st = e.getStackTrace();
            if (st != null) {
                // Only the top 12 frames are logged, and the cause gets just its class and
                // message, one level deep.
                int n = Math.min(st.length, 12);
                for (int i = 0; i < n; i++) sb.append("    at ").append(st[i].toString()).append('\n');
            }
            Throwable cause = e.getCause();
            if (cause != null) {
                sb.append("  caused by ").append(cause.getClass().getName())
                  .append(": ").append(cause.getMessage()).append('\n');
            }
            CrashLog.w("CrashGuard", sb.toString());
        } catch (Throwable ignore) {
            // 日志本身抛异常了也不能影响后面的崩溃流程
        }

        // 交还原来的默认处理器
        if (previous != null) {
            try {
                previous.uncaughtException(t, e);
                // Once the previous handler returns normally, nothing further is done here and it
                // decides what happens next.
                return;
            } catch (Throwable ignore) {}
        }
        // 兜底：没有原处理器（或它失败了）就自己杀进程
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignore) {}
    }
}
