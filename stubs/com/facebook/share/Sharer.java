// Stand-in for Facebook sharing (not to be had here).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
