/*
 * Immutable holder that ties one engine error number to an app result code and a message.
 */
package com.rd.recorder;

/**
 * 引擎错误码对应的应用结果码与提示
 */
class ErrorInfo {
    final int errorNo;
    final int appResult;
    final String message;

    ErrorInfo(int errorNo, int appResult, String message) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
    }
}
