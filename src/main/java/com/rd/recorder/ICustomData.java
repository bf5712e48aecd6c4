package com.rd.recorder;

/**
 * 预览的自定义数据
 */
public interface ICustomData {
}
