package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's game request content (no Facebook service here): title,
 * message and, optionally, the recipients chosen beforehand.
 */
public final class GameRequestContent {

    private final String mTitle;
    private final String mMessage;
    private final List<String> mRecipients;

    private GameRequestContent(Builder builder) {
        mTitle = builder.mTitle;
        mMessage = builder.mMessage;
        mRecipients = Collections.unmodifiableList(new ArrayList<>(builder.mRecipients));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    /**
     * Only title, message and recipients can be set, whereas the Facebook SDK's builder also takes
     * fields such as data, filters and an action type.
     */
    public static class Builder {
        private String mTitle;
        private String mMessage;
        private List<String> mRecipients = new ArrayList<>();

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients == null ? new ArrayList<String>() : recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
