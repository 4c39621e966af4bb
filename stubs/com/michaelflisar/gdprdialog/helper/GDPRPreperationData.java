// Stand-in for the GDPR consent dialog library (not to be had here): what the dialog is shown with.
package com.michaelflisar.gdprdialog.helper;

public class GDPRPreperationData {
}
