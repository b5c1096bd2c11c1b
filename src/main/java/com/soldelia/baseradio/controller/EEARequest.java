/*
 * Mutable holder for one boolean saying whether the request is in the EEA or unknown. The
 * no-argument constructor defaults it to false, and the getter and setter read and replace it.
 */
package com.soldelia.baseradio.controller;

public class EEARequest {
    private boolean is_request_in_eea_or_unknown;

    public EEARequest(){
        this(false);
    }

    public EEARequest(boolean is_request_in_eea_or_unknown){
        this.is_request_in_eea_or_unknown = is_request_in_eea_or_unknown;
    }

    public boolean getIs_request_in_eea_or_unknown(){
        return this.is_request_in_eea_or_unknown;
    }

    public void setIs_request_in_eea_or_unknown(boolean is_request_in_eea_or_unknown) {
        this.is_request_in_eea_or_unknown = is_request_in_eea_or_unknown;
    }
}
