// Stand-in for Google's Mobile Ads SDK, which no registry here serves: an ad request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * The SDK's Builder also sets keywords and other options; this one only builds.
     */
    class Builder {
        fun build() = AdRequest()
    }
}
