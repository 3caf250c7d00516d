/*
 * Callback that receives a license check's package, signed data and status.
 */
package za.org.seldafen.liedboek;

public interface MRLLicenseCheckListener {
    public void updateLicenseValidity(String applicationPackage, String signedData, MRLLicenseChecker.LICENSESTATUS currentStatus);
}
