package com.appnext.appnextsdk.API;

/**
 * Stand-in for the Appnext SDK's ad offer (not served by any registry here): one line of the
 * offers file that AppnextAPI reads.
 */
public class AppnextAd {
    private final String adTitle;
    private final String adDescription;
    private final String imageURL;
    private final String adPackage;
    private final String storeRating;
    private final String storeDownloads;

    AppnextAd(String adTitle, String adDescription, String imageURL, String adPackage,
              String storeRating, String storeDownloads) {
        this.adTitle = adTitle;
        this.adDescription = adDescription;
        this.imageURL = imageURL;
        this.adPackage = adPackage;
        this.storeRating = storeRating;
        this.storeDownloads = storeDownloads;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getAdPackage() {
        return adPackage;
    }

    public String getStoreRating() {
        return storeRating;
    }

    public String getStoreDownloads() {
        return storeDownloads;
    }
}
