/*
 * Stand-in for the Taobao middleware Logger, which no registry serves to this project. A line at
 * or above the level (INFO at first) is written with its {} placeholders filled in order: to
 * standard output until activateAppender is called, then appended to
 * <user.home>/logs/<productName>/<file>, and to standard output as well while additivity is true.
 * A last Throwable argument is printed with its stack trace.
 */
package com.taobao.middleware.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private final String name;

    private volatile Level level = Level.INFO;

    private volatile File file;

    private volatile String encoding;

    private volatile boolean additivity = true;

    Logger(String name) {
        this.name = name;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void activateAppender(String productName, String file, String encoding) {
        File folder = new File(new File(System.getProperty("user.home"), "logs"), productName);
        folder.mkdirs();
        this.encoding = encoding;
        this.file = new File(folder, file);
    }

    public void setAdditivity(boolean additivity) {
        this.additivity = additivity;
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARN, null, format, args);
    }

    public void error(String errorCode, String format, Object... args) {
        log(Level.ERROR, errorCode, format, args);
    }

    private void log(Level lineLevel, String errorCode, String format, Object... args) {
        if (lineLevel.ordinal() < level.ordinal()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ')
            .append(lineLevel).append(" [").append(Thread.currentThread().getName()).append("] ").append(name)
            .append(" - ");
        if (errorCode != null && errorCode.length() > 0) {
            line.append('[').append(errorCode).append("] ");
        }
        int used = 0;
        String text = String.valueOf(format);
        int from = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && used < args.length) {
            line.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        line.append(text.substring(from)).append(System.lineSeparator());
        if (args.length > used && args[args.length - 1] instanceof Throwable) {
            StringWriter trace = new StringWriter();
            ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        write(line.toString());
    }

    private synchronized void write(String line) {
        File target = file;
        if (target == null || additivity) {
            System.out.print(line);
        }
        if (target != null) {
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(target, true), encoding);
                try {
                    writer.write(line);
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
