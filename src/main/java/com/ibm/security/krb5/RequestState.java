package com.ibm.security.krb5;

/**
 * The states of an AS request builder.
 */
public enum RequestState
{
    INIT, REQ_OK, DESTROYED
}
