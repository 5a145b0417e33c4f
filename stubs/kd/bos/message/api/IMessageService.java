/* Stand-in for the platform (not part of the permission module): the mail service. */
package kd.bos.message.api;

public interface IMessageService {
    void sendEmail(EmailInfo emailInfo);
}
