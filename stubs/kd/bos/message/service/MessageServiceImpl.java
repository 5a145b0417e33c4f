/* Stand-in for the platform (not part of the permission module): "sends" a mail by putting it into an
   in-process outbox that the host can read (outbox()) and empty (clearOutbox()). A mail without a
   receiver is refused. */
package kd.bos.message.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;

public class MessageServiceImpl implements IMessageService {
    private static final List<EmailInfo> OUTBOX = new ArrayList<>();

    @Override
    public void sendEmail(EmailInfo emailInfo) {
        if (emailInfo == null || emailInfo.getReceiver() == null || emailInfo.getReceiver().isEmpty()) {
            throw new KDBizException("the mail has no receiver");
        }
        synchronized (OUTBOX) {
            OUTBOX.add(emailInfo);
        }
    }

    /** Host hook: a copy of the mails sent so far, oldest first. */
    public static List<EmailInfo> outbox() {
        synchronized (OUTBOX) {
            return new ArrayList<>(OUTBOX);
        }
    }

    /** Host hook. */
    public static void clearOutbox() {
        synchronized (OUTBOX) {
            OUTBOX.clear();
        }
    }
}
