/*
 * Stand-in for the Pandora container's exception, which is served nowhere.
 */
package com.taobao.pandora.common.exception;

public class PandoraException extends Exception {

    private static final long serialVersionUID = 1L;
}
