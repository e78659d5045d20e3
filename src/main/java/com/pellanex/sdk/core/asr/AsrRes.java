/*
 * Gson-mapped model of one speech-recognition response. It carries a status code and message,
 * request and sequence identifiers, recognised text with a definite flag and index, and an
 * optional translation, TTS piece and list of per-speaker segments. The nested DTO classes mirror
 * the nested JSON objects. SpeakerResultDTO defines value equality, a hash and a text fingerprint
 * over the same five fields, so segments can be compared or keyed by content.
 */
package com.pellanex.sdk.core.asr;

import java.util.List;
import java.util.Objects;

public class AsrRes {


    /**
     * The boxed Integer and Boolean fields stay null when the key is absent, so callers must
     * null-check them; AsrConfig.shouldDispatch, for one, treats a null definite as false.
     */
    @com.google.gson.annotations.SerializedName("code")
    private Integer code;
    @com.google.gson.annotations.SerializedName("definite")
    private Boolean definite;
    @com.google.gson.annotations.SerializedName("definiteIndex")
    private Integer definiteIndex;
    @com.google.gson.annotations.SerializedName("detectedLanguage")
    private String detectedLanguage;
    @com.google.gson.annotations.SerializedName("language")
    private String language;
    @com.google.gson.annotations.SerializedName("msg")
    private String msg;
    @com.google.gson.annotations.SerializedName("requestId")
    private String requestId;
    @com.google.gson.annotations.SerializedName("sequence")
    private Integer sequence;
    @com.google.gson.annotations.SerializedName("source")
    private String source;
    @com.google.gson.annotations.SerializedName("speakerResult")
    private List<SpeakerResultDTO> speakerResult;
    @com.google.gson.annotations.SerializedName("textResult")
    private String textResult;
    @com.google.gson.annotations.SerializedName("translateResult")
    private TranslateResultDTO translateResult;
    @com.google.gson.annotations.SerializedName("ttsResult")
    private TtsResultDTO ttsResult;
    /**
     * A primitive, so it defaults to false. It has no SerializedName, so Gson matches it by the
     * field name itself.
     */
    private boolean isLastPackage;


    public Integer getCode() {
        return code;
    }

    /**
     * Returns the same field as isDefinite below and may be null.
     */
    public Boolean getDefinite() {
        return definite;
    }

    public Integer getDefiniteIndex() {
        return definiteIndex;
    }

    public String getDetectedLanguage() {
        return detectedLanguage;
    }

    public String getLanguage() {
        return language;
    }

    public String getMsg() {
        return msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getSource() {
        return source;
    }

    public List<SpeakerResultDTO> getSpeakerResult() {
        return speakerResult;
    }

    public String getTextResult() {
        return textResult;
    }

    public TranslateResultDTO getTranslateResult() {
        return translateResult;
    }

    public TtsResultDTO getTtsResult() {
        return ttsResult;
    }

    public Boolean isDefinite() {
        return definite;
    }

    /**
     * Primitive getter, so it never returns null, unlike the boxed definite getters.
     */
    public boolean isLastPackage() {
        return isLastPackage;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDefinite(Boolean definite) {
        this.definite = definite;
    }

    public void setDefiniteIndex(Integer definiteIndex) {
        this.definiteIndex = definiteIndex;
    }

    public void setDetectedLanguage(String detectedLanguage) {
        this.detectedLanguage = detectedLanguage;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastPackage(boolean lastPackage) {
        isLastPackage = lastPackage;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSpeakerResult(List<SpeakerResultDTO> speakerResult) {
        this.speakerResult = speakerResult;
    }

    public void setTextResult(String textResult) {
        this.textResult = textResult;
    }

    public void setTranslateResult(TranslateResultDTO translateResult) {
        this.translateResult = translateResult;
    }

    public void setTtsResult(TtsResultDTO ttsResult) {
        this.ttsResult = ttsResult;
    }

    /**
     * Translated text carrying its own definite flag and index, separate from those of the
     * recognised text. The flag is exposed only through isDefinite.
     */
    public static class TranslateResultDTO {
        @com.google.gson.annotations.SerializedName("definite")
        private Boolean definite;
        @com.google.gson.annotations.SerializedName("definiteIndex")
        private Integer definiteIndex;
        @com.google.gson.annotations.SerializedName("text")
        private String text;

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public String getText() {
            return text;
        }

        public Boolean isDefinite() {
            return definite;
        }

        public void setDefinite(Boolean definite) {
            this.definite = definite;
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * One streamed TTS piece. index and translateIndex are plain numbers copied from the response,
     * and streamPiece is kept exactly as received.
     */
    public static class TtsResultDTO {
        @com.google.gson.annotations.SerializedName("index")
        private Integer index;
        @com.google.gson.annotations.SerializedName("streamPiece")
        private String streamPiece;
        @com.google.gson.annotations.SerializedName("translateIndex")
        private Integer translateIndex;

        public Integer getIndex() {
            return index;
        }

        public String getStreamPiece() {
            return streamPiece;
        }

        public Integer getTranslateIndex() {
            return translateIndex;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public void setStreamPiece(String streamPiece) {
            this.streamPiece = streamPiece;
        }

        public void setTranslateIndex(Integer translateIndex) {
            this.translateIndex = translateIndex;
        }
    }

    /**
     * One speaker-attributed segment with start and end times and its own definiteIndex.
     */
    public static class SpeakerResultDTO {
        @com.google.gson.annotations.SerializedName("definiteIndex")
        private Integer definiteIndex;
        @com.google.gson.annotations.SerializedName("endTime")
        private Integer endTime;
        @com.google.gson.annotations.SerializedName("speakerId")
        private String speakerId;
        @com.google.gson.annotations.SerializedName("startTime")
        private Integer startTime;
        @com.google.gson.annotations.SerializedName("text")
        private String text;

        /**
         * Requires the exact same class rather than instanceof, so a subclass instance is never
         * equal. Objects.equals lets two null fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SpeakerResultDTO that = (SpeakerResultDTO) o;
            return Objects.equals(speakerId, that.speakerId) && Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime) && Objects.equals(text, that.text) && Objects.equals(definiteIndex, that.definiteIndex);
        }

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public Integer getEndTime() {
            return endTime;
        }

        /**
         * 根据speaker的内容（speakerId，startTime，endTime，definiteIndex，text）生成特征指纹
         */
        public String getFeatureFingerprint() {
            String safeSpeakerId = (this.speakerId == null) ? "null_speaker" : this.speakerId;
            long safeStartTime = (this.startTime == null) ? -1L : this.startTime.longValue();
            long safeEndTime = (this.endTime == null) ? -1L : this.endTime.longValue();
            int safeDefiniteIndex = (this.definiteIndex == null) ? -1 : this.definiteIndex.intValue();
            String safeText = (this.text == null) ? "null_text" : this.text.trim().toLowerCase();
            return String.format("%s|%d|%d|%d|%s", safeSpeakerId,
                    safeStartTime,
                    safeEndTime,
                    safeDefiniteIndex,
                    safeText);
        }

        public String getSpeakerId() {
            return speakerId;
        }

        public Integer getStartTime() {
            return startTime;
        }

        public String getText() {
            return text;
        }

        /**
         * Hashes the same five fields that equals compares, keeping the two consistent for HashSet
         * and HashMap keys.
         */
        @Override
        public int hashCode() {
            return Objects.hash(speakerId, startTime, endTime, text, definiteIndex);
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public void setEndTime(Integer endTime) {
            this.endTime = endTime;
        }

        public void setSpeakerId(String speakerId) {
            this.speakerId = speakerId;
        }

        public void setStartTime(Integer startTime) {
            this.startTime = startTime;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
