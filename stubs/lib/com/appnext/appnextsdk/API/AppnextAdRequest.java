package com.appnext.appnextsdk.API;

/**
 * Stand-in for the Appnext SDK's ad request (not served by any registry here): how many offers
 * to load and the postback text.
 */
public class AppnextAdRequest {
    private int count = 10;
    private String postback;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }

    public AppnextAdRequest setPostback(String postback) {
        this.postback = postback;
        return this;
    }

    public int getCount() {
        return count;
    }
}
