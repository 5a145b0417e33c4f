/* Stand-in for the platform (not part of the permission module): product settings (black lists). */
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
    List<String> getAppIdBlackList();

    List<String> getCloudIdBlackList();

    List<String> getFormDisVisitField(String formNum);
}
