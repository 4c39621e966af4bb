// Stand-in for Facebook sharing (not to be had here).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private Uri m_contentUrl;

    public Uri getContentUrl() {
        return m_contentUrl;
    }

    public static class Builder {
        private final ShareLinkContent m_content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            m_content.m_contentUrl = contentUrl;
            return this;
        }

        /**
         * Unlike the SDK, which builds a new object each call, this returns the builder's single
         * object, so later setters change content already built.
         */
        public ShareLinkContent build() {
            return m_content;
        }
    }
}
