package com.galmebex.lib.hybridad;

public enum UdnAdErrorCode {
    UDN_AD_ERR_CODE_MISSING_AD_SIZE,
    /**
     * Your AD-Unit-Id(AdUid) is invalid, please check and modified it.
     */
    UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID,
    /**
     * The device-id has not been set.
     */
    UDN_AD_ERR_CODE_MISSING_DEVICE_ID,
    /**
     * Codes without a message constant in Const carry their own description.
     */
    UDN_AD_ERR_CODE_REPLACE_UNCHANGED,
    UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION,
    UDN_AD_ERR_CODE_INTERNET,
    UDN_AD_ERR_CODE_JSON_STATUS_FALSE,
    UDN_AD_ERR_CODE_UNEXPECTED_ERR,

}
