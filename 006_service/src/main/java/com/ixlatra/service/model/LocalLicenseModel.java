/*
 * Builds serializable license bundles for offline development: each model pairs fixed credentials
 * with freshly generated service keys and a CPLicense tree chosen by name, and is encrypted with
 * Blowfish128CryptoUtility under CRYPTO_KEY into a .license file. main writes either one named
 * license or all nine presets into the directory given by the dir property. load decrypts such a
 * file and shifts each expiry so it keeps the same offset from the load time as it had from the
 * creation time, so an old preset behaves as freshly issued. A load failure is logged and gives
 * null.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Use this to provide a license for OFFLINE use during development.
 */
public class LocalLicenseModel implements Serializable {

    private static final long serialVersionUID = 1013565608429587345L;

    private static final Logger log = Logger.getLogger(LocalLicenseModel.class.getName());

    /**
     * Shared by save and load; a file loads only under the same key bytes it was written with.
     */
    private static final byte[] CRYPTO_KEY = "<CRYPTO_KEY>".getBytes();

    public static void main(String[] args) {
        Properties props = AppUtil.getCommandLineProperties(args);

        // Without a license property every preset is generated; with one, only that name is built,
        // and an unknown name still saves a model whose license is null.
        if (!props.containsKey("license")) {
            String licenseNames[] = { "basic", "pro", "proCpc", "proCpcExpired", "proTrialExpired", "trial",
                    "trialExpired", "target", "super" };

            for (String name : licenseNames) {
                final LocalLicenseModel model = new LocalLicenseModel(name);
                model.save(props.getProperty("dir"));
            }
        } else {
            final LocalLicenseModel model = new LocalLicenseModel(props.getProperty("license"));
            model.save(props.getProperty("dir"));
        }
    }

    private final String email = "null@backup.example";
    private final String password = "<PASSWORD>";
    private final ServiceKeys securityKey = new ServiceKeys();
    /**
     * Each expiry is computed from this instant, and load uses it again to rebase the dates.
     */
    private final Date creationDate = Time.getNow();
    private String licenseName;
    private CPLicense license;

    public LocalLicenseModel() {
        // Keys are generated anew for each model; k2 is k1 encrypted under a fixed passphrase.
        final SecurityKey k1 = SecurityKey.generateKey();
        final SecurityKey k2 = k1.buildEncryptedKey("testtest");

        this.securityKey.setLogin(SecurityKey.generateKey());
        this.securityKey.setBackupKey1(k1);
        this.securityKey.setBackupKey2(k2, false);
    }

    public LocalLicenseModel(final String licenseName) {
        this();
        this.licenseName = licenseName;
        if (LangUtils.hasValue(licenseName)) {
            if (licenseName.equals("basic")) {
                this.license = createBasicLicense();
            } else if (licenseName.equals("pro")) {
                this.license = createProLicense();
            } else if (licenseName.equals("proCpc") || licenseName.equals("super")) {
                this.license = createProLicense();
                this.license.addLicense(createCpcLicense());
            } else if (licenseName.equals("proCpcExpired")) {
                this.license = createProLicense();
                final ExpireLicense cpcLic = createCpcLicense();
                // 5 * 24 * 60 * 60 * 1000L is 432,000,000 ms, so this child expired five days
                // before creation and stays expired after load rebases it.
                cpcLic.setExpireDate(this.creationDate.getTime() - 5 * 24 * 60 * 60 * 1000L);
                this.license.addLicense(cpcLic);
            } else if (licenseName.equals("proTrialExpired")) {
                this.license = createProLicense();
                final CPLicense trialLic = createFreeTrialLicense();
                trialLic.setExpireDate(this.creationDate.getTime() - 5 * 24 * 60 * 60 * 1000L);
                this.license.addLicense(trialLic);
            } else if (licenseName.equals("trial")) {
                this.license = createFreeTrialLicense();
            } else if (licenseName.equals("trialExpired")) {
                this.license = createFreeTrialLicense();
                this.license.setExpireDate(this.creationDate.getTime() - 5 * 24 * 60 * 60 * 1000L);
            } else if (licenseName.equals("target")) {
                this.license = createTargetOnlyLicense();
            } else {
                System.err.println("Unknown license=" + licenseName);
            }
        }
    }

    private void save(final String dir) {
        // Example: dir /tmp and name trial give /tmp/trial.license. The whole model, keys
        // included, is serialized and encrypted, and any failure becomes a DebugRuntimeException
        // carrying the filename.
        String filename = dir + "/" + this.licenseName + ".license";
        try {
            FileUtility.writeBytes(filename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
            System.out.println("License generated, file=" + filename);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist DevOnlyLicenseModel, " + e.getMessage(), e,
                    new Object[] { filename });
        }
    }

    public static LocalLicenseModel load(String filename) {
        LocalLicenseModel model = null;
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            // A file holding a different class fails the cast and, like a read or decrypt error,
            // ends in the catch with a null result.
            model = (LocalLicenseModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
            // Fix the dates to be based on "now". Otherwise, they are just old dates from the last time they were saved
            // to disk.
            adjustExpireDates(model.creationDate.getTime(), model.getLicense());
        } catch (Throwable e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
            model = null;
        }
        return model;
    }

    private static void adjustExpireDates(final long creationTime, final ILicense lic) {
        // Set the expire date relative to now, based on the creation time.
        if (lic != null && lic instanceof ExpireLicense) {
            final ExpireLicense expLic = (ExpireLicense) lic;
            if (expLic.getExpireDate() != null) {
                // Example: created at T with expiry T + 30 days and loaded at N, the expiry
                // becomes N + 30 days; a null expiry is left alone.
                final long duration = expLic.getExpireDate() - creationTime;
                expLic.setExpireDate(Time.getNowInMillis() + duration);
            }
            // Children are visited only under an ExpireLicense that is also a CPLicense, so the
            // child licenses added to a pro license get rebased too.
            if (lic instanceof CPLicense) {
                final CPLicense cpLic = (CPLicense) lic;
                for (ILicense child : cpLic.getChildren()) {
                    adjustExpireDates(creationTime, child);
                }
            }
        }
    }

    // --- DevOnlyLicenseModel Methods

    public ILicense getLicense() {
        return this.license;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPassword() {
        return this.password;
    }

    public ServiceKeys getServiceKeys() {
        return this.securityKey;
    }

    public boolean isValid() {
        // Requires an email, a license and ServiceKeys that report authenticated; a model built
        // from an unknown preset name fails on the null license.
        return LangUtils.hasValue(this.email) && this.license != null && this.securityKey != null
                && this.securityKey.isAuthenticated();
    }

    // --- Utility Methods

    private CPLicense createFreeTrialLicense() {
        final CPLicense lic = new CPLicense(new String[] { "admin.backup" });
        lic.setName("LorbeTec Trial");
        lic.setKey("1111111111111111");
        lic.setReferenceId("B42_TRIAL");
        // 30 days ahead: 30 * 24 * 60 * 60 * 1000L = 2,592,000,000 ms.
        lic.setExpireDate(this.creationDate.getTime() + 30 * 24 * 60 * 60 * 1000L);
        lic.setBaseLicense(createTargetOnlyLicense());
        return lic;
    }

    private CPLicense createBasicLicense() {
        final CPLicense lic = new CPLicense(
                new String[] { "admin.backup.source.peer", "admin.backup.target", });
        lic.setKey("1111111111111111");
        lic.setName("LorbeTec Basic License");
        lic.setReferenceId("B42_BASIC");
        // Expire in 20 months
        lic.setExpireDate(this.creationDate.getTime() + 20 * 30 * 24 * 60 * 60 * 1000L);
        // The 20 months above are 600 days, 51,840,000,000 ms; the target-only base license sets
        // no expiry date of its own.
        lic.setBaseLicense(createTargetOnlyLicense());
        return lic;
    }

    private CPLicense createProLicense() {
        final CPLicense lic = new CPLicense(
                new String[] { "admin.backup.source.peer", "admin.backup.target", "admin.backup.versioning",
                        "admin.backup.realtime", });
        lic.setKey("1111111111111111");
        lic.setName("LorbeTec Plus License");
        lic.setReferenceId("B42_PRO");
        // Expire in 20 months
        lic.setExpireDate(this.creationDate.getTime() + 20 * 30 * 24 * 60 * 60 * 1000L);
        lic.setBaseLicense(createTargetOnlyLicense());
        return lic;
    }

    private ExpireLicense createCpcLicense() {
        final ExpireLicense lic = new ExpireLicense(new String[] { "admin.backup.source.hosted" });
        lic.setName("Central Monthly Subscription");
        lic.setReferenceId("B42_CPC");
        lic.setExpireDate(this.creationDate.getTime() + 30 * 24 * 60 * 60 * 1000L);
        return lic;
    }

    private CPLicense createTargetOnlyLicense() {
        // Grants only admin.backup.target with no key or expiry; it serves as the base for the
        // trial, basic and pro licenses and as the target preset.
        final CPLicense lic = new CPLicense(new String[] { "admin.backup.target" });
        lic.setName("LorbeTec Free");
        lic.setReferenceId("B42_TARGET");
        return lic;
    }
}
