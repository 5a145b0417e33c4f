/* Stand-in for the platform (not part of the permission module): product settings of the core platform. */
package kd.bos.product;

import java.util.List;

public interface ICoreProductSettingService {
    List<String> getFormDisVisitField(String entityNumber);
}
