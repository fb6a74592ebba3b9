/*
 * Builds, sends and processes a Kerberos AS request for one client principal, authenticating with
 * either a private copy of a password or a KeyTab. Callers set options, target and addresses while
 * the builder is in INIT, then call action(), which moves to REQ_OK, sends the request through
 * KdcComm, retries once with a pre-authentication key when the KDC answers with code 24 or 25, and
 * decrypts the reply. PA-DATA taken from the KDC error and from the reply is cached, and getKeys
 * reads it to choose salts. Most public calls go through checkState, and destroy zeroes the
 * password copy and ends the lifecycle.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder
{
    private KDCOptions options;
    private PrincipalName clientPrincipal;
    private PrincipalName serverPrincipal;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    private final char[] password;      // password or null
    private final KeyTab keyTab;        // A secret KEYTAB or null
    /**
     * PA-DATA cache: replaced by the KDC error's PA-DATA on a retry and extended with the reply's
     * PA-DATA in processReply; getKeys looks up salts and parameters here.
     */
    private PAData[] preAuthData;

    int[] etypes;

    /**
     * The last request built and the decoded reply; processReply and the credential getters depend
     * on sendRequest having set both.
     */
    private KrbAsReq asReq;
    private KrbAsRep asRep;
    private static Krb5Debug debug;

    /**
     * The current state of the request
     */
    private RequestState state;

    public KrbAsReqBuilder(PrincipalName princ, char[] password) throws KrbException {
        init(princ);
        // The password is cloned so that destroy can zero this copy without touching the caller's
        // array.
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * The KeyTab is held by reference, and keys are read from it only when a request or retry
     * needs them.
     */
    public KrbAsReqBuilder(PrincipalName princ, KeyTab keyTab) throws KrbException {
        init(princ);
        this.keyTab = keyTab;
        this.password = null;
    }

    private void init(PrincipalName princ) throws KrbException {
        clientPrincipal = princ;
        state = RequestState.INIT; // switch to the next state
    }

    /**
     * Get keys for the client from the password. Salts found in the
     * cached PA-DATA are used where available.
     *
     * @param recoverPassword true if the request has already been performed
     * @return the keys, one for each etype
     */
    public EncryptionKey[] getKeys(boolean recoverPassword)
     throws KrbException {
        // With recoverPassword false, keys may only be derived before action(); with true, only
        // after it, when the reply's PA-DATA has been cached.
        checkState(recoverPassword ? RequestState.REQ_OK : RequestState.INIT, strings[4]);
        if (password != null) {
            int[] availableETypes = EncryptionType.parseTypes(strings[5]);
            EncryptionKey[] encKeys = new EncryptionKey[availableETypes.length];

            String salt = null;

            try {
                // First pass: derive a key only for etypes that have salt-and-params in the cached
                // PA-DATA, remembering the last non-RC4 salt seen. For example, if only the first
                // etype has PA-DATA, index 0 is filled here and the rest stay null for the second
                // pass.
                for (int i = 0; i < availableETypes.length; i++) {
                    PAData.SaltAndParams snp = PAData.getSaltAndParams(
                            availableETypes[i], preAuthData);
                    if (snp == null) {
                        continue;
                    }
                    if (availableETypes[i] != 23 && snp.salt != null) {
                        // If RC4-HMAC (etype 23) is selected, ignore preferred salt
                        salt = snp.salt;
                    }
                    encKeys[i] = EncryptionKey.acquireSecretKey(
                            clientPrincipal, password, availableETypes[i], snp);
                }
                // Without a salt from PA-DATA, the principal's own salt is used for all remaining
                // etypes.
                if (salt == null) {
                    salt = clientPrincipal.getSalt();
                }
                // Second pass: fill every etype left null by the first pass, using the one shared
                // salt and no extra parameters.
                for (int i = 0; i < availableETypes.length; i++) {
                    if (encKeys[i] == null) {
                        encKeys[i] = EncryptionKey.acquireSecretKey(
                                password, salt, availableETypes[i], null);
                    }
                }

                return encKeys;
            } catch (IOException ioe) {
                KrbException ke = new KrbException(Krb5.PREAUTH_DATA_UNREADABLE);
                ke.initCause(ioe);
                throw ke;
            }
        }
        // Reached only for a keytab-based builder, which has no password to derive keys from.
        I18NException.throwIllegalStateException(strings[6]);
        return null;
    }

    /**
     * Sets the KDC options. An allowed state operation.
     *
     * @param ko the KDC options
     */
    public void setOptions(KDCOptions ko) {
        checkState(RequestState.INIT, strings[2]);
        options = ko;
        // no state changes here
    }

    /**
     * Sets the target. An allowed state operation.
     *
     * @param target the target
     */
    public void setTarget(PrincipalName target) {
        checkState(RequestState.INIT, strings[0]);
        serverPrincipal = target;
        // no state changes here
    }

    /**
     * Sets the local addresses. An allowed state operation.
     *
     * @param addresses the addresses
     */
    public void setAddresses(HostAddresses addresses) {
        checkState(RequestState.INIT, strings[3]);
        this.addresses = addresses;
        // no state changes here
    }

    private KrbAsReq buildRequest(EncryptionKey pakey)
            throws KrbException, IOException {

        // For a password, the etype list comes from configuration alone; for a keytab, the keys
        // are read so the list can be limited to them, then destroyed at once because only their
        // types are needed.
        int etypes[];
        if (password != null) {
            etypes = EncryptionType.parseTypes(strings[11]);
        } else {
            // etypes for a keytab
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientPrincipal);
            etypes = EncryptionType.parseTypes(strings[10], keys);
            for (EncryptionKey k : keys)
                k.destroy();
        }
        return new KrbAsReq(pakey, options, clientPrincipal, serverPrincipal,
                    startTime, endTime, renewTill, etypes, addresses);
    }

    /**
     * Decrypts the reply with the same secret the builder was created with, then appends the
     * reply's PA-DATA to the cache. For example, 2 cached entries and 3 in the reply give an array
     * of 5 with the reply's entries at positions 2 to 4.
     */
    private KrbAsReqBuilder processReply() throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            asRep.decryptUsingKeyTab(keyTab, asReq, clientPrincipal);
        } else {
            asRep.decryptUsingPassword(password, asReq, clientPrincipal);
        }
        // append the PA-DATA of the reply to the cached PA-DATA
        if (asRep.getPreAuthData() != null) {
            if (preAuthData == null || preAuthData.length == 0) {
                preAuthData = asRep.getPreAuthData();
            } else {
                int pos = preAuthData.length;
                int len = asRep.getPreAuthData().length;
                if (len > 0) {
                    preAuthData = Arrays.copyOf(preAuthData,pos+len);
                    System.arraycopy(asRep.getPreAuthData(), 0, preAuthData, pos, len);
                }
            }
        }
        return this;
    }


    /**
     * The first attempt passes a null pre-authentication key. A failure with code 24 or 25 sets
     * retry and loops once with a key chosen from the error's PA-DATA. A second such failure finds
     * retry already true and is rethrown, so at most two requests are sent.
     */
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        boolean retry = false;

        KdcComm comm = new KdcComm(clientPrincipal.getRealmAsString());

        EncryptionKey pakey = null;

        do {
            try {
                asReq = buildRequest(pakey);
                asRep = new KrbAsRep(comm.send(asReq.encoding()));
                // Resetting retry ends the loop after a successful retry.
                retry = false;
            } catch (KrbException ke) {
                // 24: preauthentication failed, 25: preauthentication required
                if (!retry &&
                        (ke.returnCode() == 24
                        || ke.returnCode() == 25)) {
                    retry = true;
                } else {
                    throw ke;
                }
                debug.out(Krb5Debug.AS, strings[9]);

                KRBError error = ke.getError();
                // The preferred etype is taken from the error's PA-DATA, falling back to the first
                // configured etype.
                int pktype = PAData.getPreferredEType(
                        error.getPA(),
                        EncryptionType
                            .parseTypes(strings[8])[0]);

                if (password == null) {
                    // Keytab
                    EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientPrincipal);
                    EncryptionKey k = EncryptionKey.findKey(pktype, keys);
                    // The matching key is cloned before all keytab keys are destroyed, so pakey is
                    // not a destroyed instance; with no matching etype pakey stays null.
                    pakey = (k == null)? null : (EncryptionKey) k.clone();
                    for (EncryptionKey key : keys) {
                        key.destroy();
                    }
                } else {
                    pakey = EncryptionKey.acquireSecretKey(
                            clientPrincipal, password, pktype,
                            PAData.getSaltAndParams(pktype, error.getPA()));
                }
                // The error's PA-DATA replaces the cache, so getKeys and processReply later work
                // from what the KDC sent.
                preAuthData = error.getPA();
            }
        } while (retry);

        return this;
    }

    /**
     * Performs the action.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
        checkState(RequestState.INIT, strings[1]);
        // The state moves to REQ_OK before the request is sent, so a second action() call is
        // rejected even if this one throws.
        state = RequestState.REQ_OK; // switch to the next state

        return sendRequest().processReply();
    }

    public Credentials getCreds() throws Exception {
        checkState(RequestState.REQ_OK, strings[7]);
        return asRep.getCreds();
    }

    public CachedCredentials getCCreds() {
        checkState(RequestState.REQ_OK, strings[12]);
        return asRep.getCCreds();
    }

    /**
     * After this, every call that goes through checkState fails, because no call expects
     * DESTROYED.
     */
    public void destroy() {
        state = RequestState.DESTROYED;
        if (password != null)
            Arrays.fill(password, '\0');
    }

    /**
     * Throws an IllegalStateException whose message gets the expected state name joined with a
     * table suffix as its argument.
     */
    private void checkState(RequestState expected, String msg) {
        if (state != expected) {
            I18NException.throwIllegalStateException(msg, new String[]{expected + strings[13]});
        }
    }
    private static final String[] strings;
    /**
     * Builds the string table by XOR-ing each character of every entry with a key picked by its
     * position modulo 5; the debug channel is named here from the table and the loading thread's
     * name.
     */
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 39;
                        break;
                    case 3:
                        key = 28;
                        break;
                    default:
                        key = 87;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[14]);
    }
}
