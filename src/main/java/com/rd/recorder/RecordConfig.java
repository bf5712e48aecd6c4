/*
 * Holds recording settings: an audio and a video sub-config plus flags for beautify, front camera,
 * mirroring, preview quality, hint, hardware encoding and fast recording. The constructor applies
 * setDefault, the public setters return this for chaining, and copyFrom pulls another instance's
 * values, rebuilding a sub-config only when the source differs.
 */
package com.rd.recorder;

import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;

import java.io.Serializable;

/**
 * 录制参数配置
 */
public class RecordConfig implements Serializable {

	public RecordConfig() {
		setDefault();
	}

	private AudioConfig audioConfig;
	private VideoConfig videoConfig;
	/**
	 * Kept at 3000 unless setBufferTime receives a positive value.
	 */
	private int bufferTime =3000;
	private boolean enableFront=true;
    private boolean enableBeautify=true;
	private boolean enableLowBeautify=false;
	private boolean enableHW;
	private int beautifyLevel =3;
	private String sourceRTSPUrl;
	private boolean enableLowPreview=false;
	private boolean enableRecordingHint=false;

	private boolean enableFrontMirror=false;
	private boolean fastRecord;

    /**
     * Required: 视频宽高
     */
    public RecordConfig setVideoSize(int w, int h) {
        // Writes into whichever VideoConfig is current. A later setVideoConfig or copyFrom that
        // swaps that object drops the values set here.
        videoConfig.setVideoSize(w, h);
        return this;
    }

    /**
     * Required: 视频帧率
     */
    public RecordConfig setVideoFrameRate(int rate) {
        videoConfig.setFrameRate(rate);
        return this;
    }

    /**
     * Required: 视频码率
     */
    public RecordConfig setVideoBitrate(int bitrate) {
        videoConfig.setBitrate(bitrate);
        return this;
    }
	
	/**
	 * optional: 美颜等级
	 */
	public int getBeautifyLevel() {
		return beautifyLevel;
	}
	
	/**
	 * optional: 美颜等级
	 */
	public RecordConfig setBeauitifyLevel(int beautifyLevel) {
		this.beautifyLevel = beautifyLevel;
		return this;
	}
	
	public boolean isEnableRecordingHint() {
		return enableRecordingHint;
	}
	
	public RecordConfig setEnableRecordingHint(boolean enableRecordingHint) {
		this.enableRecordingHint = enableRecordingHint;
		return this;
	}
	
	public boolean isEnableLowPreview() {
		return enableLowPreview;
	}

	public RecordConfig setEnableLowPreview(boolean enableLowPreview) {
		this.enableLowPreview = enableLowPreview;
		return this;
	}
	
	public boolean isEnableFront() {
		return enableFront;
	}

	/**
	 * optional: 是否允许前置摄像头
	 */
	public RecordConfig setEnableFront(boolean enableFront) {
		this.enableFront = enableFront;
		return this;
	}


	public boolean isEnableLowBeautify() {
		return enableLowBeautify;
	}

	/**
	 * optional: 启用低配美颜
	 */
	public RecordConfig setEnableLowBeautify(boolean enableLowBeautify) {
		this.enableLowBeautify = enableLowBeautify;
		return this;
	}
	
	
	/**
	 * Package-private, and named differently from its setter.
	 */
	boolean isFrontMirror() {
		return enableFrontMirror;
	}

	public RecordConfig setEnableFrontMirror(boolean enableFrontMirror) {
		this.enableFrontMirror = enableFrontMirror;
		return this;
	}
	
	public void setDefault() {
		// Both sub-configs are replaced by new objects. Audio is AAC at 44100 Hz, 16 bits, mono,
		// with a bitrate of 64*1024 = 65536. enableFrontMirror and sourceRTSPUrl keep their
		// current values.
		audioConfig = new AudioConfig();
		audioConfig.setDefaultAACConfiguration();
		audioConfig.setInSamplerate(44100);
		audioConfig.setBitPerSample(16);
		audioConfig.setBitrate(64*1024);
		audioConfig.setNumChannels(1);

		bufferTime=3000;
		enableFront=true;
		beautifyLevel=3;
		videoConfig = new VideoConfig();
		videoConfig.setUseDefault(true);
		enableHW=false;
		enableBeautify = true;
		enableLowBeautify=false;
		enableLowPreview=false;
		enableRecordingHint=false;
		fastRecord=false;
	}

	AudioConfig getAudioConfig() {
		return audioConfig;
	}

	VideoConfig getVideoConfig() {
		return videoConfig;
	}

	void setVideoConfig(VideoConfig videoConfig) {
		this.videoConfig = videoConfig;
	}

	/**
	 * 是否使用硬件编码
	 */
	public boolean isEnableHW() {
		return enableHW;
	}

	/**
	 * 启用硬件编码
	 */
	public void setEnableHW(boolean enableHW) {
		this.enableHW = enableHW;
	}
	
	/**
	 * 获取缓冲时间
	 */
	public int getBufferTime() {
		return bufferTime;
	}
	
	/**
	 * 视频录制，快速启动缓冲时间
	 * @param bufferTime 仅接受大于0的值
	 */
	public void setBufferTime(int bufferTime) {
		// Zero or negative values are ignored, so setBufferTime(0) keeps the previous value, such
		// as 3000.
		if (bufferTime > 0) {
			this.bufferTime = bufferTime;
		}
	}

	/**
	 * 获取源视频文件的URL
	 */
	public String getSourceRTSPUrl() {
		// Never returns null. An unset URL reads as an empty string.
		return sourceRTSPUrl == null ? "" : sourceRTSPUrl;
	}

	public boolean isEnableBeautify() {
		return enableBeautify;
	}

	/**
	 * optional 启用视频美颜
	 */
	public void setEnableBeautify(boolean enableBeautify) {
		this.enableBeautify = enableBeautify;
	}

	int getKeyFrameTime() {
		return videoConfig.getKeyFrameTime();
	}

	/**
	 * 关键帧间隔
	 */
	public RecordConfig setKeyFrameTime(int keyFrameTime) {
		videoConfig.setKeyFrameTime(keyFrameTime);
		return this;
	}

	void copyFrom(RecordConfig record) {
		// Audio is compared with equals and video with isSameAs. When they differ, a new object is
		// built from the source's configuration instead of sharing the source's instance.
		// beautifyLevel and sourceRTSPUrl are not copied.
		if (record.audioConfig != null && !record.audioConfig.equals(audioConfig)) {
			audioConfig = new AudioConfig(record.audioConfig.getConfiguration());
		}
		if (record.videoConfig != null  && !record.videoConfig.isSameAs(videoConfig)) {
			videoConfig = new VideoConfig(record.videoConfig.getConfiguration());
		}
		enableHW=record.isEnableHW();
		// Goes through the setter, so a non-positive buffer time in the source leaves this one
		// unchanged.
		setBufferTime(record.bufferTime);
		setEnableBeautify(record.isEnableBeautify());
		setEnableLowBeautify(record.isEnableLowBeautify());
		setEnableFront(record.isEnableFront());
		setEnableFrontMirror(record.enableFrontMirror);
		setEnableLowPreview(record.enableLowPreview);
		setEnableRecordingHint(record.enableRecordingHint);
		setFastRecord(record.fastRecord);
	}

	/**
	 * 快速录制模式
	 */
	public boolean isFastRecord(){
		return fastRecord;
	}

	/**
	 * 快速模式
	 */
	void setFastRecord(boolean fastRecord){
		this.fastRecord=fastRecord;
	}
}
