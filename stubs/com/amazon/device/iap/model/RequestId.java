// Stand-in for Amazon's in-app purchasing (not to be had here).
package com.amazon.device.iap.model;

public class RequestId {
}
