// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Loggers that print to stderr. */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message, Object... args) {
            print("INFO", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            print("ERROR", message, args);
        }

        private void print(String level, String message, Object... args) {
            StringBuilder text = new StringBuilder();
            int next = 0;
            String msg = String.valueOf(message);
            int from = 0;
            int at;
            while ((at = msg.indexOf("{}", from)) >= 0 && args != null && next < args.length) {
                text.append(msg, from, at).append(args[next++]);
                from = at + 2;
            }
            text.append(msg.substring(from));
            // A throwable left over after the placeholders is printed with its trace.
            Throwable thrown = null;
            if (args != null && next < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + text);
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }
        }
    }
}
