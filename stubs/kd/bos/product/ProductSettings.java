/* Stand-in for the platform (not part of the permission module): the product settings, read from the
   system properties "product.appIdBlackList", "product.cloudIdBlackList" and
   "product.disVisitField.<form>" (comma-separated lists); empty where none is set. */
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

public class ProductSettings implements ICoreProductSettingService, ProductSettingService {

    static List<String> list(String property) {
        List<String> list = new ArrayList<>();
        for (String item : System.getProperty(property, "").split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    @Override
    public List<String> getAppIdBlackList() {
        return list("product.appIdBlackList");
    }

    @Override
    public List<String> getCloudIdBlackList() {
        return list("product.cloudIdBlackList");
    }

    @Override
    public List<String> getFormDisVisitField(String formNum) {
        return list("product.disVisitField." + formNum);
    }
}
