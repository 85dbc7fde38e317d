package com.fenmevex.sdk.parser.authorization;

import com.google.gson.annotations.SerializedName;

/**
 * An authorisation request as the server sends it, read from its XML by GsonXml.
 */
public class AuthorisationData {

    @SerializedName("MetaData")
    private MetaData metaData;

    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * What the request shows the user.
     */
    public static class MetaData {

        @SerializedName("DisplayText")
        private String displayText;

        public String getDisplayText() {
            return displayText;
        }

        public void setDisplayText(String displayText) {
            this.displayText = displayText;
        }
    }
}
