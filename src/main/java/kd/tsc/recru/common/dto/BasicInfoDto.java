/*
 * Basic information of a candidate in the structured resume reply (JSON object basicInfo). Besides
 * the contact data it carries the personal fields of the structured resume; workingSeniority is
 * stored only when it is a whole number of years, dateOfBirth is parsed by the caller.
 */
package kd.tsc.recru.common.dto;

/**
 * A plain mutable bean with no checks of its own. Every field is a String, so numbers and dates
 * stay as the reply's raw text, and any field never set stays null. Callers must test each value
 * before use.
 */
public class BasicInfoDto {
    // 姓名
    private String name;
    // 邮箱
    private String email;
    // 手机号
    private String phone;
    // 最近就职单位
    private String lastEmployer;
    // 最近职位
    private String lastJobTitle;
    // 性别
    private String gender;
    // 出生日期
    private String dateOfBirth;
    // 工作年限
    private String workingSeniority;
    // 城市
    private String city;
    // 国家
    private String country;
    // 民族
    private String nation;
    // 证件号
    private String personId;
    // 户口所在地
    private String registeredResidence;
    // 政治面貌
    private String political;
    // 婚姻状况
    private String marital;
    // 籍贯
    private String nativePlace;
    // 邮编
    private String postalCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLastEmployer() {
        return lastEmployer;
    }

    public void setLastEmployer(String lastEmployer) {
        this.lastEmployer = lastEmployer;
    }

    public String getLastJobTitle() {
        return lastJobTitle;
    }

    public void setLastJobTitle(String lastJobTitle) {
        this.lastJobTitle = lastJobTitle;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The date is not parsed here, so a malformed date only shows up where the caller parses it.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Kept as text because the reply may give any form. A value such as "5" is a whole number of
     * years and can be stored, while "3.5" is not.
     */
    public String getWorkingSeniority() {
        return workingSeniority;
    }

    public void setWorkingSeniority(String workingSeniority) {
        this.workingSeniority = workingSeniority;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getRegisteredResidence() {
        return registeredResidence;
    }

    public void setRegisteredResidence(String registeredResidence) {
        this.registeredResidence = registeredResidence;
    }

    public String getPolitical() {
        return political;
    }

    public void setPolitical(String political) {
        this.political = political;
    }

    public String getMarital() {
        return marital;
    }

    public void setMarital(String marital) {
        this.marital = marital;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
