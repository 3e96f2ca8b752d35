/* Stand-in for UserVoice's configuration: the support site and the user it is opened for. */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;
    private String mUserName;

    public Config(String site) {
        mSite = site;
    }

    public void identifyUser(String id, String name, String email) {
        mUserName = name;
    }

    String getSite() {
        return mSite;
    }

    String getUserName() {
        return mUserName;
    }
}
