/*
 * Holds five audio encoder values and converts them to and from an int array in one fixed order:
 * format, sample rate, bits per sample, bitrate and channels. The array constructor reads indices
 * 0 to 4, so it needs at least five elements. equals and hashCode both go through
 * getConfiguration, so two configs match exactly when all five values match.
 * setDefaultAACConfiguration changes only the format and leaves the other values as they were.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 音频编码参数
 */
public class AudioConfig implements Serializable {
    public static final int FORMAT_AAC = 1;

    private int format;
    private int inSamplerate;
    private int bitPerSample;
    private int bitrate;
    private int numChannels;

    public AudioConfig() {
    }

    /**
     * @param configuration getConfiguration() 的结果
     */
    public AudioConfig(int[] configuration) {
        format = configuration[0];
        inSamplerate = configuration[1];
        bitPerSample = configuration[2];
        bitrate = configuration[3];
        numChannels = configuration[4];
    }

    public void setDefaultAACConfiguration() {
        format = FORMAT_AAC;
    }

    public void setInSamplerate(int inSamplerate) {
        this.inSamplerate = inSamplerate;
    }

    public void setBitPerSample(int bitPerSample) {
        this.bitPerSample = bitPerSample;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    /**
     * 交给引擎的参数：格式、采样率、采样位数、码率、声道数
     */
    public int[] getConfiguration() {
        return new int[]{format, inSamplerate, bitPerSample, bitrate, numChannels};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioConfig && Arrays.equals(getConfiguration(), ((AudioConfig) o).getConfiguration());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getConfiguration());
    }
}
