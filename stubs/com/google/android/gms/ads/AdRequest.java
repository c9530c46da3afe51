// Stand-in for Google Mobile Ads' AdRequest: an empty request object; no ad ever loads here.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /** Build: returns an empty request. */
        public AdRequest d() {
            return new AdRequest();
        }
    }
}
