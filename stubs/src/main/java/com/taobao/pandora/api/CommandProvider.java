/*
 * Stand-in for the Pandora container's console command contract, which is served nowhere: the
 * console calls a provider's _name methods for the command name and asks it for help text.
 */
package com.taobao.pandora.api;

public interface CommandProvider {

    String getHelp();

    String getHelp(String command);
}
