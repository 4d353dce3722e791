/** Stand-in for the platform's kd.bos.message.api.MessageChannels: the message-centre channels the code names. */
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL("email"),
    SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
