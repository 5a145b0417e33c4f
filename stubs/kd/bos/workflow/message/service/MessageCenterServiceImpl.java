/* Stand-in for the platform (not part of the permission module): "sends" messages by putting them into an
   in-process outbox that the host can read (outbox()) and empty (clearOutbox()). The result tells
   success and the number of messages sent; a message without receivers fails the batch. */
package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class MessageCenterServiceImpl implements IMessageCenterService {
    private static final List<MessageInfo> OUTBOX = new ArrayList<>();

    @Override
    public Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        Map<String, Object> result = new HashMap<>();
        boolean ok = messages != null
                && messages.stream().allMatch(m -> m != null && m.getUserIds() != null && !m.getUserIds().isEmpty());
        if (ok) {
            synchronized (OUTBOX) {
                OUTBOX.addAll(messages);
            }
        }
        result.put("success", ok);
        result.put("count", ok ? messages.size() : 0);
        return result;
    }

    /** Host hook: a copy of the messages sent so far, oldest first. */
    public static List<MessageInfo> outbox() {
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
