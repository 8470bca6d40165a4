/*
 * Gathers the four inputs the licence manager reads through LicenseParam: it holds the two
 * parameter objects given at construction and returns them from their getters, while the subject
 * and preferences node are computed on each call.
 */
package unity.util;

import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import unity.jdbc.UnityDriver;

/**
 * The licence parameters of the driver: the licence subject, where an installed licence is kept,
 * the public keystore and the licence file password.
 */
public class LicenseParamImpl implements LicenseParam {

    private final KeyStoreParam keyStoreParam;
    private final CipherParam cipherParam;

    /**
     * Creates the parameters from the keystore and cipher parameters.
     */
    public LicenseParamImpl(PublicKeyStoreParamImpl keyStoreParam, CipherParamImpl cipherParam) {
        this.keyStoreParam = keyStoreParam;
        this.cipherParam = cipherParam;
    }

    /** The subject a licence must be issued for: the driver name. */
    public String getSubject() {
        return UnityDriver.DRIVER_NAME;
    }

    public Preferences getPreferences() {
        // The per-user preferences node of this class's package, unity.util, so anything stored
        // through it is scoped to the current operating-system user.
        return Preferences.userNodeForPackage(LicenseParamImpl.class);
    }

    public KeyStoreParam getKeyStoreParam() {
        return keyStoreParam;
    }

    public CipherParam getCipherParam() {
        return cipherParam;
    }
}
