// Stand-in for Google's Mobile Ads SDK: the error a failed load reports. With no ad network, no load fails.
package com.google.android.gms.ads

/**
 * Empty here, unlike the SDK's LoadAdError, which reports a code, a message and a domain.
 */
class LoadAdError
