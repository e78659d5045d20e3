/*
 * Mutable data holder for a voice chat intent result: the recognized query, a primary intent,
 * value and skill, a request id, a list of IntentItem entries that each carry their own intent,
 * value, skill, span and order, and input and output token counts. Getters return the stored
 * references directly, including the intents list, so changes a caller makes to that list are seen
 * by this object. toString covers the primary fields and the list, whose elements print through
 * IntentItem.toString.
 */
package com.pellanex.sdk.core.model;

import java.util.List;

public final class VoiceChatIntent {
    private String query;
    private String value;
    private String intent;
    private String skill;
    private String requestId;
    /**
     * May be null when never set; toString then prints intents = null.
     */
    private List<IntentItem> intents;
    /**
     * Boxed Integer, so a missing count stays null instead of 0; both token fields are left out of
     * toString.
     */
    private Integer input_token;
    private Integer output_token;

    public final String getQuery() {
        return query;
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    public final String getIntent() {
        return intent;
    }

    public final void setIntent(String intent) {
        this.intent = intent;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getSkill() {
        return skill;
    }

    public final void setSkill(String skill) {
        this.skill = skill;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final List<IntentItem> getIntents() {
        return intents;
    }

    public final void setIntents(List<IntentItem> intents) {
        this.intents = intents;
    }

    public final static class IntentItem {
        private String intent;
        private String value;
        private String skill;
        private String span;
        /**
         * Boxed, so an unset order is null; nothing here sorts items by it.
         */
        private Integer order;

        public final String getIntent() {
            return intent;
        }

        public final void setIntent(String intent) {
            this.intent = intent;
        }

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }

        public final String getSkill() {
            return skill;
        }

        public final void setSkill(String skill) {
            this.skill = skill;
        }

        public final String getSpan() {
            return span;
        }

        public final void setSpan(String span) {
            this.span = span;
        }

        public final Integer getOrder() {
            return order;
        }

        public final void setOrder(Integer order) {
            this.order = order;
        }

        @Override
        public String toString() {
            // Prints the fields separated by " ," with no brackets, for example intent = a ,value
            // = b ,skill = null ,span = null ,order = 2.
            return "intent = " + intent + " ,"
                    + "value = " + value + " ,"
                    + "skill = " + skill + " ,"
                    + "span = " + span + " ,"
                    + "order = " + order;
        }
    }

    public final Integer getInput_token() {
        return input_token;
    }

    public final void setInput_token(Integer input_token) {
        this.input_token = input_token;
    }

    public final Integer getOutput_token() {
        return output_token;
    }

    public final void setOutput_token(Integer output_token) {
        this.output_token = output_token;
    }

    @Override
    public String toString() {
        // Appending intents uses the list's own toString, which for standard JDK lists wraps the
        // IntentItem.toString results in square brackets separated by commas.
        return "intent = " + intent + " ,"
                + "query = " + query + " ,"
                + "requestId = " + requestId + " ,"
                + "value = " + value + " ,"
                + "skill = " + skill + " ,"
                + "intents = " + intents;
    }
}
