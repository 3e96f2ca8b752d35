/* Stand-in for the social-sharing library's listener told whether a post was published. */
package com.nostra13.socialsharing.common;

public interface PostListener {
    void onPostPublished();

    void onPostPublishingFailed();
}
