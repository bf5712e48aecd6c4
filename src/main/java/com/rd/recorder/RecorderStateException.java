/*
 * Checked exception whose getCode returns the result code given at construction, along with the
 * message.
 */
package com.rd.recorder;

/**
 * 录制状态异常，带结果码
 */
public class RecorderStateException extends Exception {
    private final int code;

    public RecorderStateException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
