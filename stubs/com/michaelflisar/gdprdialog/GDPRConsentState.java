// Stand-in for the GDPR consent dialog library (not to be had here).
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {
    private final boolean m_consent;

    public GDPRConsentState(boolean consent) {
        m_consent = consent;
    }

    public boolean hasConsent() {
        return m_consent;
    }
}
