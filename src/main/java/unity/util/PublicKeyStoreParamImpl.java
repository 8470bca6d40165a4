/*
 * Tells the licence library where to find the public keystore and which entry to verify licences
 * with; the resource name is resolved relative to this class.
 */
package unity.util;

import de.schlichtherle.license.AbstractKeyStoreParam;

/**
 * The keystore with the public certificate that licences are verified against: the class path
 * resource publicCerts.store beside this class. No such keystore ships, so every licence fails
 * verification and the driver runs as a trial.
 */
public class PublicKeyStoreParamImpl extends AbstractKeyStoreParam {

    /**
     * Creates the keystore parameters.
     */
    public PublicKeyStoreParamImpl() {
        super(PublicKeyStoreParamImpl.class, "publicCerts.store");
    }

    public String getAlias() {
        // The alias of the certificate entry inside the keystore; it has to match the alias the
        // store was built with.
        return "publiccert";
    }

    /** No store password: the public keystore is read without an integrity check. */
    public String getStorePwd() {
        return null;
    }

    /** Null: the keystore holds only a public certificate. */
    public String getKeyPwd() {
        return null;
    }
}
