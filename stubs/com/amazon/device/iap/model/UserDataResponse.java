// Stand-in for Amazon's in-app purchasing (not to be had here).
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's class, this stub carries no request id.
 */
public class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus m_status;
    private final UserData m_userData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        m_status = status;
        m_userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return m_status;
    }

    public UserData getUserData() {
        return m_userData;
    }
}
