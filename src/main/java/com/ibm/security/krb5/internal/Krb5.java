/*
 * Maps Kerberos error codes to message keys. A fixed table indexed directly by the code covers 0
 * to 76, with null entries where no code is assigned. The one code outside that range,
 * PREAUTH_DATA_UNREADABLE, is answered by name in getErrorMessageKey.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos constants: the message keys of the error codes.
 */
public class Krb5
{
    /** The error code of pre-authentication data that cannot be read. */
    public static final int PREAUTH_DATA_UNREADABLE = 909;

    // The error names of RFC 4120 section 7.5.9, indexed by their code
    private static final String[] errorMessageKeys = {
            "KDC_ERR_NONE", "KDC_ERR_NAME_EXP", "KDC_ERR_SERVICE_EXP",
            "KDC_ERR_BAD_PVNO", "KDC_ERR_C_OLD_MAST_KVNO",
            "KDC_ERR_S_OLD_MAST_KVNO", "KDC_ERR_C_PRINCIPAL_UNKNOWN",
            "KDC_ERR_S_PRINCIPAL_UNKNOWN", "KDC_ERR_PRINCIPAL_NOT_UNIQUE",
            "KDC_ERR_NULL_KEY", "KDC_ERR_CANNOT_POSTDATE",
            "KDC_ERR_NEVER_VALID", "KDC_ERR_POLICY", "KDC_ERR_BADOPTION",
            "KDC_ERR_ETYPE_NOSUPP", "KDC_ERR_SUMTYPE_NOSUPP",
            "KDC_ERR_PADATA_TYPE_NOSUPP", "KDC_ERR_TRTYPE_NOSUPP",
            "KDC_ERR_CLIENT_REVOKED", "KDC_ERR_SERVICE_REVOKED",
            "KDC_ERR_TGT_REVOKED", "KDC_ERR_CLIENT_NOTYET",
            "KDC_ERR_SERVICE_NOTYET", "KDC_ERR_KEY_EXPIRED",
            "KDC_ERR_PREAUTH_FAILED", "KDC_ERR_PREAUTH_REQUIRED",
            "KDC_ERR_SERVER_NOMATCH", "KDC_ERR_MUST_USE_USER2USER",
            "KDC_ERR_PATH_NOT_ACCEPTED", "KDC_ERR_SVC_UNAVAILABLE", null,
            "KRB_AP_ERR_BAD_INTEGRITY", "KRB_AP_ERR_TKT_EXPIRED",
            "KRB_AP_ERR_TKT_NYV", "KRB_AP_ERR_REPEAT", "KRB_AP_ERR_NOT_US",
            "KRB_AP_ERR_BADMATCH", "KRB_AP_ERR_SKEW", "KRB_AP_ERR_BADADDR",
            "KRB_AP_ERR_BADVERSION", "KRB_AP_ERR_MSG_TYPE",
            "KRB_AP_ERR_MODIFIED", "KRB_AP_ERR_BADORDER", null,
            "KRB_AP_ERR_BADKEYVER", "KRB_AP_ERR_NOKEY",
            "KRB_AP_ERR_MUT_FAIL", "KRB_AP_ERR_BADDIRECTION",
            "KRB_AP_ERR_METHOD", "KRB_AP_ERR_BADSEQ",
            "KRB_AP_ERR_INAPP_CKSUM", "KRB_AP_PATH_NOT_ACCEPTED",
            "KRB_ERR_RESPONSE_TOO_BIG", null, null, null, null, null, null,
            null, "KRB_ERR_GENERIC", "KRB_ERR_FIELD_TOOLONG",
            "KDC_ERROR_CLIENT_NOT_TRUSTED", "KDC_ERROR_KDC_NOT_TRUSTED",
            "KDC_ERROR_INVALID_SIG", "KDC_ERR_KEY_TOO_WEAK",
            "KDC_ERR_CERTIFICATE_MISMATCH", "KRB_AP_ERR_NO_TGT",
            "KDC_ERR_WRONG_REALM", "KRB_AP_ERR_USER_TO_USER_REQUIRED",
            "KDC_ERR_CANT_VERIFY_CERTIFICATE", "KDC_ERR_INVALID_CERTIFICATE",
            "KDC_ERR_REVOKED_CERTIFICATE",
            "KDC_ERR_REVOCATION_STATUS_UNKNOWN",
            "KDC_ERR_REVOCATION_STATUS_UNAVAILABLE",
            "KDC_ERR_CLIENT_NAME_MISMATCH", "KDC_ERR_KDC_NAME_MISMATCH" };

    /**
     * Returns the message key of a Kerberos error code, or null for a code
     * that is not known.
     */
    public static String getErrorMessageKey(int code)
    {
        // 909 lies far beyond the table, so this code needs its own branch; without it, the range
        // test below would return null for it.
        if (code == PREAUTH_DATA_UNREADABLE)
            return "KRB_ERR_PREAUTH_DATA_UNREADABLE";
        // The code is the array index: 24 gives KDC_ERR_PREAUTH_FAILED, 60 gives KRB_ERR_GENERIC,
        // and gap codes such as 30 or 53 give the null stored there. A negative code or one of 77
        // and above fails the range test and also gives null rather than an index exception.
        return code >= 0 && code < errorMessageKeys.length ? errorMessageKeys[code]
                : null;
    }
}
