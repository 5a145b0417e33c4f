/* Stand-in for the platform (not part of the permission module): gray-release app groups of a user. This
   stand-in runs no gray release, so no user has an app group. */
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

public class GrayStrategy {
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return new HashMap<>();
    }
}
