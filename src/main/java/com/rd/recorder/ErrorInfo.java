package com.rd.recorder;

/**
 * 引擎错误码对应的应用结果码与提示
 */
class ErrorInfo {
    final int errorNo;
    final int appResult;
    final String message;
    final int errorLine;

    ErrorInfo(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    ErrorInfo(int errorNo, int appResult, String message, int errorLine) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.errorLine = errorLine;
    }
}
