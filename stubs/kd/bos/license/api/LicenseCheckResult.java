// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

/** Outcome of a license check. */
public class LicenseCheckResult {

    private boolean hasLicense;
    private String msg;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    /** The form shown instead of a refused one; the stand-in has none (null). */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }

    @Override
    public String toString() {
        return "LicenseCheckResult(hasLicense=" + hasLicense + ", msg=" + msg + ")";
    }
}
