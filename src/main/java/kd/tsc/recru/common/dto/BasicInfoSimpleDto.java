/*
 * Basic information of a candidate in the short resume reply (JSON object basicInfo): contact
 * data, last employer and job title, gender. A blank or "-" email or phone is treated as missing
 * by the callers.
 */
package kd.tsc.recru.common.dto;

public class BasicInfoSimpleDto {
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
}
