/*
 * Fills localized display names into data-range rows, editing them in place. For each row it
 * resolves the field name of prop_key on the row's entity into prop_name, and the entity name of
 * prop_entnum into prop_entname. The collection overload does this directly. The BillList overload
 * installs a list data provider that runs the same pass on every page the list loads.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

public class BDDataRangeHelper {
	public static void multiL(DynamicObjectCollection doc) {
		if (null == doc || doc.isEmpty()) {
			return;
		}
		
		// Property presence is checked on the first row only, so every row is assumed to have that
		// row's shape. Null or empty input is left untouched.
		DynamicObject dynamicObject = doc.get(0);
		boolean contansProp_entity_id = dynamicObject.containsProperty("entity_id");
		boolean contansProp_prop_key = dynamicObject.containsProperty("prop_key");
		boolean contansProp_prop_name = dynamicObject.containsProperty("prop_name");
		boolean contansProp_prop_entnum = dynamicObject.containsProperty("prop_entnum");
		boolean contansProp_prop_entname = dynamicObject.containsProperty("prop_entname");
		Set<String> entNumSet = new HashSet<>(8);
		// Distinct prop_entnum values are gathered first, with an empty string when the property
		// is absent, so all entity names come from one lookup in the request language.
		for (DynamicObject dd : doc) {
			String prop_entnum = contansProp_prop_entnum ? dd.getString("prop_entnum") : "";
			entNumSet.add(prop_entnum);
		}
		Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(entNumSet), RequestContext.get().getLang().name());
		
		// The same map is passed to every field-name lookup below, so whatever it holds is shared
		// across the rows of this call.
		Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
		for (DynamicObject dd : doc) {
			DynamicObject entity = contansProp_entity_id ? dd.getDynamicObject("entity_id") : null;
			if (null == entity) {
				continue;
			}
			
			String entNum = entity.getString("id");
			if (StringUtils.isEmpty(entNum)) {
				continue;
			}
			
			String prop_key = contansProp_prop_key ? dd.getString("prop_key") : "";
			
			String prop_name = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entNum, prop_key, false);
		
			
			// A blank result or the literal text "null" leaves the row's existing prop_name
			// unchanged.
			if (contansProp_prop_name && StringUtils.isNotEmpty(prop_name) && !Objects.equals("null", prop_name)) {
				dd.set("prop_name", prop_name);
			}
			
			String prop_entnum = contansProp_prop_entnum ? dd.getString("prop_entnum") : "";
			if (contansProp_prop_entname && StringUtils.isNotEmpty(prop_entnum) && !Objects.equals("null", prop_entnum)) {
				// If the batch lookup returned no name for this number, Map.get yields null and
				// null is written.
				dd.set("prop_entname", entityNameMap.get(prop_entnum));
			}
		}
	}
	
	public static void multiL(BillList bill) {
		if (null == bill) {
			return;
		}
		bill.addCreateListDataProviderListener(new CreateListDataProviderListener() {
		
			@Override
			public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
				args.setListDataProvider(new ListDataProvider() {
					@Override
					public DynamicObjectCollection getData(int start, int limit) {
						// Each page is fetched normally and then localized before the list
						// receives it.
						DynamicObjectCollection data = super.getData(start, limit);
						multiL(data);
						return data;
					}		
				});
			}
		});
	
	}
}
