/*
 * Rewrites the field comment columns of query rows in place, using text that
 * FormHelper.getEntityFieldNameMultiEnt resolves from each row's entity and field name. multiL
 * wraps a BillList's data provider so that every page it fetches passes through fieldCommentMulti.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

/**
 * 字段注释多语言处理工具类
 */
public class FieldHelper {

	/**
	 * field_name feeds field_comment and fieldname feeds fieldcomment; both pairs use the entity
	 * from entity_id, and a column is left unchanged when the lookup returns empty or the text
	 * "null".
	 */
	public static void fieldCommentMulti(DynamicObjectCollection doc) {
		if (null == doc || doc.isEmpty()) {
			return;
		}
		// 缓存本次查询需要转换的实体对应的字段名称Map
		Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
		// Which columns exist is read from the first row only and then applied to every row, so
		// all rows must share that shape.
		DynamicObject dynamicObject = doc.get(0);
		// entity_id
		boolean contansProp_entity_id = dynamicObject.containsProperty("entity_id");
		// field_name
		boolean contansProp_field_name = dynamicObject.containsProperty("field_name");
		// field_comment
		boolean contansProp_field_comment = dynamicObject.containsProperty("field_comment");
		// fieldname
		boolean contansProp_fieldname = dynamicObject.containsProperty("fieldname");
		// fieldcomment
		boolean contansProp_fieldcomment = dynamicObject.containsProperty("fieldcomment");

		for (DynamicObject dd : doc) {
			// Without an entity_id column, entity is null and no row is updated.
			DynamicObject entity = contansProp_entity_id ? dd.getDynamicObject("entity_id") : null;
			String field_name = contansProp_field_name ? dd.getString("field_name") : "";
			if (null != entity && !StringUtils.isEmpty(field_name)) {
				String entNum = entity.getString("id");
				if (StringUtils.isNotEmpty(entNum)) {
					// The same hasLoadMap goes to every call, so field names already loaded for an
					// entity can be reused for later rows.
					String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entNum, field_name, true);
					if (StringUtils.isNotEmpty(filedComment) && !Objects.equals("null", filedComment)
							&& contansProp_field_comment) {
						dd.set("field_comment", filedComment);
					}
				}
			}
			String fieldname = contansProp_fieldname ? dd.getString("fieldname") : "";
			if (null != entity && !StringUtils.isEmpty(fieldname)) {
				String entNum = entity.getString("id");
				if (StringUtils.isNotEmpty(entNum)) {
					String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entNum, fieldname, true);
					if (StringUtils.isNotEmpty(filedComment) && !Objects.equals("null", filedComment)
							&& contansProp_fieldcomment) {
						dd.set("fieldcomment", filedComment);
					}
				}
			}
		}
	}

	// 列表取数后对字段注释做多语言转换
	public static void multiL(BillList billList) {
		if (null == billList) {
			return;
		}
		// Every list fetch goes through the provider below; a null billList gets no listener.
		billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
			@Override
			public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
				args.setListDataProvider(new ListDataProvider() {
					@Override
					public DynamicObjectCollection getData(int start, int limit) {
						// The default provider loads the page first, and its rows are then changed
						// in place before being returned.
						DynamicObjectCollection data = super.getData(start, limit);
						FieldHelper.fieldCommentMulti(data);
						return data;
					}
				});
			}
		});
	}
}
