package com.cymelia.docushare.android.task.model;

/**
 * Per-account state of the DocuShare print and email features. Both start UNCHECKED, until the
 * first print or email request finds out whether the server offers them.
 */
public class DSPrintEmailAvailabilityItem {
    
    public enum DSPrintEmailFeatureAvailability {
        UNCHECKED,
        ENABLED,
        DISABLED
    }
    
    
    private DSPrintEmailFeatureAvailability printState = DSPrintEmailFeatureAvailability.UNCHECKED;
    
    private DSPrintEmailFeatureAvailability emailState = DSPrintEmailFeatureAvailability.UNCHECKED;
    
    
    public DSPrintEmailFeatureAvailability getPrintState() {
        return printState;
    }
    
    
    public void setPrintState(DSPrintEmailFeatureAvailability printState) {
        this.printState = printState;
    }
    
    
    public DSPrintEmailFeatureAvailability getEmailState() {
        return emailState;
    }
    
    
    public void setEmailState(DSPrintEmailFeatureAvailability emailState) {
        this.emailState = emailState;
    }
}
