/*
 * Fastjson request that tells a device which audio file to play. The constants name the known
 * sound files that can be used as AudioName.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class SetAudioEntity {

    public static final String AUDIO_WELCOME = "welcome.wav";//欢迎音

    public static final String AUDIO_SORRY = "sorry.wav"; //失败音

    public static final String AUDIO_TEMABNORMAL = "temabnormal_C.wav";//体温异常

    public static final String PASSAGE = "passage_C.wav";//后跟体温 例如:'36.7,您的体温异常，无法通行'

    public static final String NO_THOROUGHFARE = "no_thoroughfare_C.wav";//无法通行

    public static final String AUDIO_TEMABNORMAL_PASS = "temabnormal_pass_C.wav";//体温正常，欢迎

    /**
     * This is a primitive int, so an unset value serializes as 0 instead of being left out as a
     * null would be.
     */
    @JSONField(name = "DeviceID")
    private int deviceID;

    @JSONField(name = "AudioType")
    private int audioType;

    @JSONField(name = "AudioName")
    private String audioName;

}
