/*
 * Holds one billing company and group choice, filled through chainable setters, and renders it
 * either as a display label or as a hand-built JSON object.
 */
package billing.json;

public class PaymentOption {
    private String companyFullName;
    private Integer companyId;
    private String companyName;
    private Integer groupId;
    private String groupName;
    private Integer parentId;

    public Integer getParentId() {
        return this.parentId;
    }

    /**
     * Each setter returns this so that calls can be chained, for example new
     * PaymentOption().setCompanyId(5).setGroupId(7).
     */
    public PaymentOption setParentId(Integer val) {
        this.parentId = val;
        return this;
    }

    public PaymentOption setCompanyId(Integer val) {
        this.companyId = val;
        return this;
    }

    public PaymentOption setCompanyName(String val) {
        this.companyName = val;
        return this;
    }

    public PaymentOption setCompanyFullName(String val) {
        this.companyFullName = val;
        return this;
    }

    public PaymentOption setGroupId(Integer val) {
        this.groupId = val;
        return this;
    }

    public PaymentOption setGroupName(String val) {
        this.groupName = val;
        return this;
    }

    /**
     * The group part is added only when a group name is set and non-empty: full name "Alpha" with
     * group "North" gives "Alpha / North", and with group "" gives just "Alpha".
     */
    public String getDisplayName() {
        return this.companyFullName + ((this.groupName == null || this.groupName.isEmpty()) ? "" : " / " + this.groupName);
    }

    public String toJson() {
        return "{\"billCompanyId\":" + this.companyId + ",\"billCompanyName\":\"" + this.companyName + "\",\"billCompanyFullName\":\"" + this.companyFullName + "\",\"billGroupId\":" + this.groupId + ",\"billGroupName\":\"" + this.groupName + "\"}";
    }
}
