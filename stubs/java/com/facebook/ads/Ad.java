/* Stand-in for Facebook Audience Network's Ad, which can't be had here: the type the stand-in ads pass to their
 * listeners. */
package com.facebook.ads;

public interface Ad {
}
