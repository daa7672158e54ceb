/*
 * Stand-in for the Pandora container's service context, which is served nowhere. The container
 * hands it to its services; the client reads nothing from it.
 */
package com.taobao.pandora.api.service;

public interface Context {
}
