/*
 * Stand-in for a Diamond server environment, which no registry serves to this project. It is a
 * config store kept in files, so that a user can publish from outside the process: the content
 * of (dataId, group) is the UTF-8 file <root>/<group>/<dataId>, where root is the system property
 * diamond.stub.dir (default: diamond-stub in java.io.tmpdir), followed by the env's own folder
 * when it has one. A daemon thread polls each listened config about once a second and hands a
 * changed content to its listener; a removed file is no event.
 */
package com.taobao.diamond.client.impl;

import com.taobao.diamond.manager.ManagerListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DiamondEnv {

    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<Watch>();

    private static final ScheduledExecutorService POLLER = Executors
        .newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "diamond-stub-poller");
                thread.setDaemon(true);
                return thread;
            }
        });

    static {
        POLLER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (Watch watch : WATCHES) {
                    watch.poll();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private final String folder;

    public DiamondEnv(String folder) {
        this.folder = folder;
    }

    private File file(String dataId, String group) {
        File root = new File(System.getProperty("diamond.stub.dir",
            new File(System.getProperty("java.io.tmpdir"), "diamond-stub").getPath()));
        if (folder != null) {
            root = new File(root, folder);
        }
        return new File(new File(root, group), dataId);
    }

    public void addListeners(String dataId, String group, List<ManagerListener> listeners) {
        for (ManagerListener listener : listeners) {
            WATCHES.add(new Watch(this, dataId, group, listener));
        }
    }

    public void removeListener(String dataId, String group, ManagerListener listener) {
        for (Watch watch : WATCHES) {
            if (watch.env == this && watch.dataId.equals(dataId) && watch.group.equals(group)
                && watch.listener == listener) {
                WATCHES.remove(watch);
            }
        }
    }

    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        File file = file(dataId, group);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public boolean publishSingle(String dataId, String group, String content) {
        File file = file(dataId, group);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean remove(String dataId, String group) {
        File file = file(dataId, group);
        return !file.exists() || file.delete();
    }

    private static class Watch {

        private final DiamondEnv env;

        private final String dataId;

        private final String group;

        private final ManagerListener listener;

        private String seen;

        Watch(DiamondEnv env, String dataId, String group, ManagerListener listener) {
            this.env = env;
            this.dataId = dataId;
            this.group = group;
            this.listener = listener;
            this.seen = read();
        }

        private String read() {
            try {
                return env.getConfig(dataId, group, 0);
            } catch (IOException e) {
                return null;
            }
        }

        void poll() {
            final String content = read();
            if (content == null || content.equals(seen)) {
                return;
            }
            seen = content;
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.receiveConfigInfo(content);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            Executor executor = listener.getExecutor();
            if (executor == null) {
                delivery.run();
            } else {
                executor.execute(delivery);
            }
        }
    }
}
