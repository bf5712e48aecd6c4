package com.rd.recorder;

/**
 * 交给编码引擎的音频对象
 */
public class AudioPlayer {
}
