/*
 * Reply from the report server, read from JSON such as
 * {"success":false,"errorCode":3,"errorMessage":"no env"}. The heart-beat test shows errorCode and
 * errorMessage passed back unchanged.
 */
package com.taobao.filesync.client.report;

/**
 * 
 * 上报服务器的返回结果
 *
 */
public class ReportResult {

    private boolean success;

    /**
     * Zero in the test server's default success reply; an answer with 2 leaves a relation report's
     * paths unreported.
     */
    private int errorCode;

    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
