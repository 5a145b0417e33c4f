/* Stand-in for the platform (not part of the permission module): the message centre. */
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {
    Map<String, Object> batchSendMessages(List<MessageInfo> messages);
}
