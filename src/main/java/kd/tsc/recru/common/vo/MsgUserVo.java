/*
 * The user a message-centre message belongs to.
 */
package kd.tsc.recru.common.vo;

/**
 * 消息用户
 */
public class MsgUserVo {
    /**
     * A boxed Long, so a missing user id stays null rather than 0.
     */
    private Long id;
    private String number;
    /**
     * Number and name are free text and are not validated.
     */
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
