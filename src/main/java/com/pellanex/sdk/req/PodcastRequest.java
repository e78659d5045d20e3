/*
 * Describes one podcast request for Gson, with nested types for audio settings, input options,
 * retry state, speakers and speaker text pairs. Most fields name a snake_case key; fields without
 * @SerializedName, such as action, format, speakers, speaker and text, are written under their
 * field names. The nested objects are independent holders, and nothing here validates them or
 * links them to each other.
 */
package com.pellanex.sdk.req;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PodcastRequest
{

    /**
     * As a primitive this is always present in the JSON, and it is false unless set.
     */
    @SerializedName("aigc_watermark")
    private boolean aigcWatermark;

    /**
     * No constants define its values here, and it defaults to 0.
     */
    private int action;

    /**
     * This field, inputInfo, retryInfo and speakerInfo stay null until set, so nested defaults
     * such as pcm only apply once an instance is attached.
     */
    @SerializedName("audio_config")
    private AudioConfig audioConfig;

    @SerializedName("input_text")
    private String inputText;

    @SerializedName("prompt_text")
    private String promptText;

    /**
     * The setter stores the caller's list itself, so later changes to that list show through.
     */
    @SerializedName("nlp_texts")
    private List<NlpText> nlpTexts;

    @SerializedName("retry_info")
    private RetryInfo retryInfo;

    @SerializedName("speaker_info")
    private SpeakerInfo speakerInfo;

    @SerializedName("input_id")
    private String inputId;

    @SerializedName("input_info")
    private InputInfo inputInfo;

    /**
     * Head music is on and tail music is off by default, and both are primitives, so both are
     * always written.
     */
    @SerializedName("use_head_music")
    private boolean useHeadMusic = true;

    @SerializedName("use_tail_music")
    private boolean useTailMusic = false;

    public int getAction()
    {
        return action;
    }

    public AudioConfig getAudioConfig()
    {
        return audioConfig;
    }

    public String getInputId()
    {
        return inputId;
    }

    public InputInfo getInputInfo()
    {
        return inputInfo;
    }

    public String getInputText()
    {
        return inputText;
    }

    public List<NlpText> getNlpTexts()
    {
        return nlpTexts;
    }

    public String getPromptText()
    {
        return promptText;
    }

    public RetryInfo getRetryInfo()
    {
        return retryInfo;
    }

    public SpeakerInfo getSpeakerInfo()
    {
        return speakerInfo;
    }

    public boolean isAigcWatermark()
    {
        return aigcWatermark;
    }

    public boolean isUseHeadMusic()
    {
        return useHeadMusic;
    }

    public boolean isUseTailMusic()
    {
        return useTailMusic;
    }

    public void setAction(final int action)
    {
        this.action = action;
    }

    public void setAigcWatermark(final boolean aigcWatermark)
    {
        this.aigcWatermark = aigcWatermark;
    }

    public void setAudioConfig(final AudioConfig audioConfig)
    {
        this.audioConfig = audioConfig;
    }

    public void setInputId(final String inputId)
    {
        this.inputId = inputId;
    }

    public void setInputInfo(final InputInfo inputInfo)
    {
        this.inputInfo = inputInfo;
    }

    public void setInputText(final String inputText)
    {
        this.inputText = inputText;
    }

    public void setNlpTexts(final List<NlpText> nlpTexts)
    {
        this.nlpTexts = nlpTexts;
    }

    public void setPromptText(final String promptText)
    {
        this.promptText = promptText;
    }

    public void setRetryInfo(final RetryInfo retryInfo)
    {
        this.retryInfo = retryInfo;
    }

    public void setSpeakerInfo(final SpeakerInfo speakerInfo)
    {
        this.speakerInfo = speakerInfo;
    }

    public void setUseHeadMusic(final boolean useHeadMusic)
    {
        this.useHeadMusic = useHeadMusic;
    }

    public void setUseTailMusic(final boolean useTailMusic)
    {
        this.useTailMusic = useTailMusic;
    }

    /**
     * A new instance means format pcm, sample rate 24000 and speech rate 0.
     */
    public static class AudioConfig
    {

        /**
         * Nothing here limits the format string to a fixed set of values.
         */
        private String format = "pcm";

        /**
         * Neither int field has a range check here.
         */
        @SerializedName("sample_rate")
        private int sampleRate = 24000;

        @SerializedName("speech_rate")
        private int speechRate = 0;

        public String getFormat()
        {
            return format;
        }

        public int getSampleRate()
        {
            return sampleRate;
        }

        public int getSpeechRate()
        {
            return speechRate;
        }

        public void setFormat(final String format)
        {
            this.format = format;
        }

        public void setSampleRate(final int sampleRate)
        {
            this.sampleRate = sampleRate;
        }

        public void setSpeechRate(final int speechRate)
        {
            this.speechRate = speechRate;
        }
    }

    /**
     * All fields are primitives or a String, so the numbers default to 0, the flags to false and
     * inputUrl to null.
     */
    public static class InputInfo
    {

        @SerializedName("input_text_max_length")
        private int inputTextMaxLength;

        @SerializedName("input_url")
        private String inputUrl;

        @SerializedName("max_char_length_per_round")
        private int maxCharLengthPerRound;

        @SerializedName("only_nlp_text")
        private boolean onlyNlpText;

        @SerializedName("return_audio_url")
        private boolean returnAudioUrl;

        @SerializedName("strict_audit")
        private boolean strictAudit;

        public int getInputTextMaxLength()
        {
            return inputTextMaxLength;
        }

        public String getInputUrl()
        {
            return inputUrl;
        }

        public int getMaxCharLengthPerRound()
        {
            return maxCharLengthPerRound;
        }

        public boolean isOnlyNlpText()
        {
            return onlyNlpText;
        }

        public boolean isReturnAudioUrl()
        {
            return returnAudioUrl;
        }

        public boolean isStrictAudit()
        {
            return strictAudit;
        }

        public void setInputTextMaxLength(final int inputTextMaxLength)
        {
            this.inputTextMaxLength = inputTextMaxLength;
        }

        public void setInputUrl(final String inputUrl)
        {
            this.inputUrl = inputUrl;
        }

        public void setMaxCharLengthPerRound(final int maxCharLengthPerRound)
        {
            this.maxCharLengthPerRound = maxCharLengthPerRound;
        }

        public void setOnlyNlpText(final boolean onlyNlpText)
        {
            this.onlyNlpText = onlyNlpText;
        }

        public void setReturnAudioUrl(final boolean returnAudioUrl)
        {
            this.returnAudioUrl = returnAudioUrl;
        }

        public void setStrictAudit(final boolean strictAudit)
        {
            this.strictAudit = strictAudit;
        }
    }

    public static class NlpText
    {

        private String speaker;

        private String text;

        public String getSpeaker()
        {
            return speaker;
        }

        public String getText()
        {
            return text;
        }

        public void setSpeaker(final String speaker)
        {
            this.speaker = speaker;
        }

        public void setText(final String text)
        {
            this.text = text;
        }
    }

    /**
     * lastFinishedRoundId is a long that defaults to 0, and retryTaskId stays null until set.
     */
    public static class RetryInfo
    {

        @SerializedName("last_finished_round_id")
        private long lastFinishedRoundId;

        @SerializedName("retry_task_id")
        private String retryTaskId;

        public long getLastFinishedRoundId()
        {
            return lastFinishedRoundId;
        }

        public String getRetryTaskId()
        {
            return retryTaskId;
        }

        public void setLastFinishedRoundId(final long lastFinishedRoundId)
        {
            this.lastFinishedRoundId = lastFinishedRoundId;
        }

        public void setRetryTaskId(final String retryTaskId)
        {
            this.retryTaskId = retryTaskId;
        }
    }

    public static class SpeakerInfo
    {

        private List<String> speakers;

        /**
         * Defaults to true, while speakers stays null until setSpeakers is called.
         */
        @SerializedName("random_order")
        private boolean randomOrder = true;

        public List<String> getSpeakers()
        {
            return speakers;
        }

        public boolean isRandomOrder()
        {
            return randomOrder;
        }

        public void setRandomOrder(final boolean randomOrder)
        {
            this.randomOrder = randomOrder;
        }

        /**
         * Stores the caller's list itself, not a copy.
         */
        public void setSpeakers(final List<String> speakers)
        {
            this.speakers = speakers;
        }
    }
}
