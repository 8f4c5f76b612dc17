/*
 * Builds licenses in code and checks how authorization follows their names and expire dates. A
 * trial is an admin.backup license resting on a target-only base license. The tests set dates one
 * day before or after now, so the results do not depend on when they run.
 */
package com.ixlatra.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.util.CPRule;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.utils.Time;

import org.junit.Test;

/**
 * The license rules the service and desktop rest on: expiry takes the permissions away, a hosted
 * subscription needs the peer permission, and the trial/subscription state follows the dates.
 */
public class CPLicenseTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static CPLicense targetOnly() {
        CPLicense lic = new CPLicense("admin.backup.target");
        lic.setReferenceId("B42_TARGET");
        return lic;
    }

    private static CPLicense trial(long expireDate) {
        CPLicense lic = new CPLicense("admin.backup");
        lic.setReferenceId("B42_TRIAL");
        lic.setExpireDate(expireDate);
        lic.setBaseLicense(targetOnly());
        return lic;
    }

    @Test
    public void trialGrantsEverythingUnderItUntilItExpires() {
        CPLicense active = trial(Time.getNowInMillis() + DAY);
        assertTrue(active.isAuthorized("admin.backup.source.peer"));
        // A granted name covers names below it after a dot, but not a longer name that only starts
        // with the same text.
        assertFalse(active.isAuthorized("admin.backupx"));

        CPLicense expired = trial(Time.getNowInMillis() - DAY);
        assertTrue(expired.isExpired());
        assertFalse(expired.isAuthorized("admin.backup.source.peer"));
        // only the free base license is left
        assertTrue(expired.isAuthorized("admin.backup.target"));
    }

    @Test
    public void hostedNeedsPeerSourceAndAnActiveSubscription() {
        ExpireLicense cpc = new ExpireLicense("admin.backup.source.hosted");
        cpc.setReferenceId("B42_CPC");
        cpc.setExpireDate(Time.getNowInMillis() + DAY);

        CPLicense targetWithCpc = targetOnly();
        targetWithCpc.addLicense(cpc);
        // The hosted license is active here, yet the target-only holder is refused because it
        // lacks the peer source permission.
        assertFalse(targetWithCpc.isAuthorized("admin.backup.source.hosted"));

        CPLicense pro = new CPLicense("admin.backup.source.peer", "admin.backup.target");
        pro.addLicense(cpc);
        assertTrue(pro.isAuthorized("admin.backup.source.hosted"));
        assertEquals(CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION, CPRule.getCPCLicenseState(pro));

        // cpc is the same object that was added to pro, so moving its date to one millisecond ago
        // expires pro's subscription.
        cpc.setExpireDate(Time.getNowInMillis() - 1);
        assertFalse(pro.isAuthorized("admin.backup.source.hosted"));
        assertEquals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION, CPRule.getCPCLicenseState(pro));
    }

    @Test
    public void trialStateFollowsItsExpireDate() {
        CPLicense pro = new CPLicense("admin.backup.source.peer");
        pro.addLicense(trial(Time.getNowInMillis() + DAY));
        // With only a trial added, the state is taken from the trial's expire date rather than
        // from a subscription.
        assertEquals(CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL, CPRule.getCPCLicenseState(pro));

        CPLicense lapsed = new CPLicense("admin.backup.source.peer");
        lapsed.addLicense(trial(Time.getNowInMillis() - DAY));
        assertEquals(CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL, CPRule.getCPCLicenseState(lapsed));
    }
}
