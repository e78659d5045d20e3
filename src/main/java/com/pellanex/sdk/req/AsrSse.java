/*
 * Mutable bean for one streamed result record: a status code with message and failure reason,
 * request and context ids, the LLM response text, a completion flag, and input and output token
 * counts. Each field has a plain getter and setter with no checks, and toString prints every field
 * for logging.
 */
package com.pellanex.sdk.req;

public class AsrSse {

    /**
     * Code, message and failure reason describe the status of this record.
     */
    private int code;
    private String msg;
    private String failReason;
    private String contextId;
    private String requestId;
    private String llmResponse;
    /**
     * Primitive, so a record without a completion value reads as false.
     */
    private boolean complete;
    /**
     * Token counts default to 0 when not supplied.
     */
    private int inputToken;
    private int outputToken;


    public int getCode() {
        return code;
    }

    public String getContextId() {
        return contextId;
    }

    public String getFailReason() {
        return failReason;
    }

    public int getInputToken() {
        return inputToken;
    }

    public String getLlmResponse() {
        return llmResponse;
    }

    public String getMsg() {
        return msg;
    }

    public int getOutputToken() {
        return outputToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setInputToken(int inputToken) {
        this.inputToken = inputToken;
    }

    public void setLlmResponse(String llmResponse) {
        this.llmResponse = llmResponse;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOutputToken(int outputToken) {
        this.outputToken = outputToken;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Prints fields in a different order from their declaration, with contextId after complete,
     * and includes the full LLM response text.
     */
    @Override
    public String toString() {
        return "AsrSse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", llmResponse='" + llmResponse + '\'' +
                ", complete=" + complete +
                ", contextId='" + contextId + '\'' +
                ", inputToken=" + inputToken +
                ", outputToken=" + outputToken +
                '}';
    }
}
