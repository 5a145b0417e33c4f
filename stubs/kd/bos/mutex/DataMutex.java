/* Stand-in for the platform (not part of the permission module): in-process data locks. A lock is one
   (entity, data object, group, operation); its holder is the current user (RequestContext user id).
   require grants it when it is free or already the caller's, else returns false; a strict request is
   also refused while another holder has any operation locked on the same data object. batchRelease
   frees the locks named by maps with the keys entityKey, dataObjId, groupId and operationKey. */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;

public final class DataMutex {
    private record Key(String entity, String dataObjId, String groupId, String operation) {
    }

    private static final Map<Key, String> HOLDERS = new HashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String holder() {
        String userId = RequestContext.get().getUserId();
        return userId == null || userId.isEmpty() ? "thread-" + Thread.currentThread().getId() : userId;
    }

    public boolean require(MutexLockInfo info) {
        Key key = new Key(info.getEntityNumber(), info.getDataObjId(), info.getGroupId(), info.getOperationKey());
        String me = holder();
        synchronized (HOLDERS) {
            for (Map.Entry<Key, String> e : HOLDERS.entrySet()) {
                Key k = e.getKey();
                boolean sameLock = k.equals(key);
                boolean sameObject = Objects.equals(k.entity(), key.entity()) && Objects.equals(k.dataObjId(), key.dataObjId());
                if ((sameLock || info.isStrict() && sameObject) && !e.getValue().equals(me)) {
                    return false;
                }
            }
            HOLDERS.put(key, me);
            return true;
        }
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requireList) {
        Map<String, Boolean> result = new HashMap<>();
        if (requireList == null) {
            return result;
        }
        synchronized (HOLDERS) {
            for (Map<String, Object> m : requireList) {
                Key key = new Key(str(m.get("entityKey")), str(m.get("dataObjId")), str(m.get("groupId")), str(m.get("operationKey")));
                result.put(String.valueOf(key.dataObjId()), HOLDERS.remove(key) != null);
            }
        }
        return result;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
