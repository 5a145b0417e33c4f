/*
 * Resolves entity and report metadata for permission caching: the field keys of a given type on a
 * form or report, a form's display name, primary-key values converted to the key's type, whether a
 * field is basedata, and entry-qualified field keys. Each method reads the metadata caches on
 * every call, and the methods share no state beyond the logger. Most catch any exception, log a
 * warning and return a fallback (an empty string, false, or the input set), so callers never see
 * lookup failures. A private query also lists app and form pairs, with extension apps replaced by
 * their original app.
 */
package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.report.FieldTypeBuilder;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.report.ReportServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class FormHelper {

    /**
     * Used only by the catch blocks, which log at warn level and then return a fallback value.
     */
    private static final Log log = LogFactory.getLog(FormHelper.class);

    /**
     * 以实体编码与字段类型为条件，查询实体下对应字段类型的字段名集合。
     * 报表取报表列，普通表单从【分录项Map】获取。
     * @param fentnum 实体编码
     * @param fcontrolfieldtype 字段类型
     * @param entItemClassFieldMap 实体编码 -> 字段类型 -> 字段编码集合, 为空时按实体编码重新获取
     * @return 字段名集合
     */
    public static Set<String> getFieldNameSetByType(String fentnum,
            String fcontrolfieldtype,
            Map<String/*实体编码*/, Map<String/*字段类型*/, Set<String>/*字段编码集合*/>> entItemClassFieldMap) {
        // An empty entity code returns an empty set before any metadata lookup.
        if (StringUtils.isEmpty(fentnum)) {
            return new HashSet<>(0);
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(fentnum);
        // Only a form whose model type equals "report" takes the report-column path; a null config
        // (unknown form) falls through to the entry-map path.
        if (null != formConfig && Objects.equals("report", formConfig.getModelType())) {
        	// 报表
        	if (StringUtils.isEmpty(fcontrolfieldtype)) {
                return new HashSet<>(0);
            }
        	// 报表控件字段类型转为实体字段类型
        	String fieldType = FieldTypeBuilder.getFieldType(fcontrolfieldtype);
        	// The control type has no matching entity field type, so no report column can match
        	// it.
        	if (StringUtils.isEmpty(fieldType)) {
        		return new HashSet<>(0);
        	}
        	// 获取报表的所有列
        	List<ReportColumn> reportColumns = ReportServiceHelper.fetchRptAllColumns(fentnum);
        	if (null == reportColumns || reportColumns.isEmpty()) {
        		return new HashSet<>(0);
        	}
        	// 过滤字段名
        	Set<String> fieldNameSet = reportColumns.stream().filter(reportColumn -> Objects.equals(fieldType, reportColumn.getFieldType())).map(ReportColumn::getFieldKey).collect(Collectors.toSet());
        	if (null == fieldNameSet || fieldNameSet.isEmpty()) {
        		return new HashSet<>(0);
        	}
            // Holds the keys of every report column whose field type equals the converted type;
            // duplicate keys collapse into one entry.
            return fieldNameSet;
        } else {
            // 普通表单
            if(CollectionUtils.isEmpty(entItemClassFieldMap)){
                // Reassigning the parameter only affects this call; the caller's null or empty map
                // stays as it was.
                entItemClassFieldMap = getEntityItemClassFieldMap(ListUtil.newHashSet(fentnum));
            }
            Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(fentnum);
			if (null != entityItemClassFieldMap && !entityItemClassFieldMap.isEmpty()
					&& entityItemClassFieldMap.containsKey(fcontrolfieldtype)) {
				// Returns the set stored in the map itself, so changing it changes the map's
				// contents.
				return entityItemClassFieldMap.get(fcontrolfieldtype);
			}
        }
        // Reached when the entity or the field type is absent from the map; a non-empty caller map
        // that lacks this entity is not rebuilt.
        return new HashSet<>(0);
    }

    /**
     * 获取表单名
     *
     * @param formIdentity 表单标识
     * @return 表单名, 异常时返回空串
     */
    @SdkInternal
    public static String getFormName(String formIdentity) {
        try {
            if (StringUtils.isEmpty(formIdentity)) {
                return ResManager.loadKDString("空表单", "FormHelper_0", "bos-permission-cache");
            }
            // 表单元数据缓存
            DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formIdentity,
                    "bos_entityobject_cache", "id,name");
            if (null == form) {
                return ResManager.loadKDString("表单名不存在", "FormHelper_1", "bos-permission-cache");
            }
            // Returns the localized value of the cached "name" field.
            return form.getLocaleString("name").getLocaleValue();
        } catch (Exception e) {
            log.warn("FormHelper.getFormName, 获取表单名 异常!", e);
        }
        // Reached only after an exception, so an empty result means a failed lookup, not a missing
        // form.
        return "";
    }

    /**
     * 获取某个表单主键类型对应的值
     *
     * @param entityNum  实体编码
     * @param priKeyVSet 主键值集合
     * @return 主键为长整型时转为Long集合, 否则原样返回
     */
    @SdkInternal
    public static Object getEntPriKeyV(String entityNum, Set<Object> priKeyVSet) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ISimpleProperty primaryKey = met.getPrimaryKey();
            if (!(primaryKey instanceof LongProp)) {
                return priKeyVSet;
            }
            // Example: with a LongProp key, {"1001", 7} becomes {1001L, 7L}, and "5" with 5 merge
            // into one 5L; a non-numeric value throws, and the catch returns the original set.
            return priKeyVSet.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet());
        } catch (Exception e) {
            log.warn("FormHelper.getEntPriKeyV, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return priKeyVSet;
    }

    /**
     * 判断fieldkey指定的字段是否基础资料类型
     *
     * @param entityNum 实体编码
     * @param fieldkey  字段标识, 如: "fnumber" -- 编码， 或 分录的字段标识, 如：分录标识."fbasedataid"
     * @return boolean
     */
    @SdkInternal
    public static boolean isBaseData(String entityNum, String fieldkey) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty grpreffieldProp = met.findProperty(fieldkey);
            // A property that isn't found is null and fails the instanceof check, so an unknown
            // field also yields false.
            if (!(grpreffieldProp instanceof BasedataProp)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.warn("FormHelper.isBaseData, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return false;
    }


    /**
     * 获取分录项字段标识
     * 单据头字段标识不变
     * 分录项的字段标识前加上分录标识, 如: 分录标识.字段标识
     */
    @SdkInternal
    public static String getFLFieldKey(String entityNum, String fieldFlag) {
        // No try block here: an unknown entity or field lets the exception, or a
        // NullPointerException at getParent, reach the caller.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty grpreffieldProp = met.findProperty(fieldFlag);
        IDataEntityType parent = grpreffieldProp.getParent();
        if (parent instanceof EntryType) {
            // Example: field "fqty" inside entry "entryentity" becomes "entryentity.fqty"; header
            // fields keep their bare key.
            fieldFlag = parent.getName() + "." + fieldFlag;
        }
        return fieldFlag;
    }

    /**
     * 获取业务单元关联表单的应用与表单关系, 扩展应用替换为其原始应用.
     * @return 列: burf_appid, burf_formid
     */
    private static DataSet getOrgnlAppAndOrgnlEntDS() {
        // Reads every business-unit relation row from the meta database route.
        String sqlText = "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform";
        try (DataSet appIdEntIdDS = DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.meta, sqlText);) {
            // 列: burf_appid, burf_formid
            Algo algo = Algo.create("FormHelper.getOrgnlAppAndOrgnlEntDS");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("burf_appid", DataType.StringType));
            permFields.add(new Field("burf_formid", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[]{}));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            // Maps an extension app id to its original app id; apps that aren't extensions have no
            // entry.
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(null, true);
            while (appIdEntIdDS.hasNext()) {
                Row row = appIdEntIdDS.next();
                String appId = row.getString("burf_appid");
                String formId = row.getString("burf_formid");
                // Rows without an app id are dropped and never reach the result.
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                // 扩展应用对应的原始应用
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
                if (StringUtils.isEmpty(orgnlAppId)) {
                    // 应用没有原始应用, 直接赋应用编码
                    builder.append(new Object[]{ appId, formId });
                    continue;
                }
                builder.append(new Object[]{ orgnlAppId, formId });
            }
            // Built inside the try so the source result set is fully read before
            // try-with-resources closes it; the returned set is independent of that source.
            return builder.build();
        }
    }
}
