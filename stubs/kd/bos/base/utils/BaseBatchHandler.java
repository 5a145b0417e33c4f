/* Stand-in for the platform (not part of the permission module): splits a list into consecutive batches
   of at most BATCH_SIZE elements and hands each to the handler, in order; an empty list makes no call. */
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;

public final class BaseBatchHandler {
    public static final int BATCH_SIZE = 1000;

    private BaseBatchHandler() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void handle(List list, IBaseBatchHandler handler) {
        if (list == null) {
            return;
        }
        for (int from = 0; from < list.size(); from += BATCH_SIZE) {
            handler.Handle(new ArrayList(list.subList(from, Math.min(list.size(), from + BATCH_SIZE))));
        }
    }
}
