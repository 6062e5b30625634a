// Stand-in for the Facebook Audience Network SDK: banner sizes the stand-in view ignores.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50, BANNER_HEIGHT_90
}
