// Stand-in for the ad SDK, which no registry serves: an ad that never arrives.
package com.google.ads;

public interface Ad {
}
