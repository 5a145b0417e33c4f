/* Stand-in for the platform (not part of the permission module): the common login parameters of an account
   (e.g. email_expire_interval in minutes). They come from system properties "login.<accountId>.<key>";
   null when the account has none. */
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.api.model.Account;

public class ConfigureationService {
    public static Map<String, Object> getCommonParameters(Account account) {
        if (account == null) {
            return null;
        }
        String prefix = "login." + account.getAccountId() + ".";
        Map<String, Object> map = new HashMap<>();
        System.getProperties().forEach((k, v) -> {
            String key = String.valueOf(k);
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), v);
            }
        });
        return map.isEmpty() ? null : map;
    }
}
