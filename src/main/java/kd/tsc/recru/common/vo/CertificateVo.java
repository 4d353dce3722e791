/*
 * One certificate of the resume detail view.
 */
package kd.tsc.recru.common.vo;

/**
 * 证书
 */
public class CertificateVo {
    /**
     * Every field is a string, the id included, so the view receives each value exactly as it was
     * set and nothing here parses it.
     */
    private String id;
    private String certificate;
    private String issuanceAuth;
    /**
     * Issue date and validity period are plain text; this class enforces no format and does not
     * check that either is present.
     */
    private String issuedDate;
    private String validityPeriod;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getIssuanceAuth() {
        return issuanceAuth;
    }

    public void setIssuanceAuth(String issuanceAuth) {
        this.issuanceAuth = issuanceAuth;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    /**
     * Stores the value as given, null included; no range or date check is made.
     */
    public void setValidityPeriod(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }
}
