// Stand-in for the Facebook SDK (not to be had here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
