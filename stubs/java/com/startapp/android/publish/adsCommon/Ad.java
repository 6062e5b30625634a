// Stand-in for the StartApp SDK: the ad handed to AdEventListener.
package com.startapp.android.publish.adsCommon;

public interface Ad {
}
