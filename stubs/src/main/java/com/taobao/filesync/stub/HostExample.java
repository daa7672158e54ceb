/*
 * Stand-in for the host of this client: the Pandora container and the application that embeds
 * it, which can't be had here. It does the host's part and no more: loads FileSyncClientService
 * (init, start), starts FileSyncFacade as the application does and adds each argument as a path,
 * then reads console commands from standard input: level X, status, help, health.
 */
package com.taobao.filesync.stub;

import com.alibaba.middleware.health.HealthIndicatorRegistry;
import com.taobao.filesync.client.FileSyncFacade;
import com.taobao.filesync.client.services.FileSyncClientService;
import com.taobao.filesync.client.services.LoggerCommandProviderImpl;
import com.taobao.pandora.api.service.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HostExample {

    public static void main(String[] args) throws Exception {
        Context context = new Context() {
        };
        FileSyncClientService service = new FileSyncClientService();
        service.init(context);
        service.start(context);

        FileSyncFacade facade = new FileSyncFacade("/");
        for (String path : args) {
            facade.addPath(path, "UTF-8");
        }

        LoggerCommandProviderImpl commands = new LoggerCommandProviderImpl();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            try {
                if (line.startsWith("level ")) {
                    commands._level(line.substring("level ".length()).trim());
                    System.out.println("ok");
                } else if (line.equals("status")) {
                    System.out.println(commands._status());
                } else if (line.equals("help")) {
                    System.out.println(commands.getHelp());
                } else if (line.equals("health")) {
                    System.out.println(HealthIndicatorRegistry.getDefault().health("filesync-client"));
                } else if (line.length() > 0) {
                    System.out.println("unknown command [" + line + "]. " + commands.getHelp(line));
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }
}
