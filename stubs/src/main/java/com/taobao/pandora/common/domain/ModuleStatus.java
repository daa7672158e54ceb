/*
 * Stand-in for the Pandora container's module status, which is served nowhere.
 */
package com.taobao.pandora.common.domain;

public class ModuleStatus {
}
