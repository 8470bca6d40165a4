/*
 * Supplies the licence library, through the CipherParam interface, with the fixed password it
 * needs to read licence files.
 */
package unity.util;

import de.schlichtherle.license.CipherParam;

/**
 * The password licence files are encrypted with. The library requires one of at least six
 * characters with letters and digits; no licence file is encrypted with this one, so none can be
 * read and the driver runs as a trial.
 */
public class CipherParamImpl implements CipherParam {

    public String getKeyPwd() {
        return "unity0";
    }
}
