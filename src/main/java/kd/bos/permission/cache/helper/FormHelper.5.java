/*
 * Builds permission-side lookups of forms and entities from metadata tables, folding each design
 * and its extensions onto one original id: a row's fmasterid when set, otherwise its own fid.
 * getEntOriObjList runs the entity queries and returns [oriEntId, oriEntNum, name] arrays.
 * getEntOriDS turns those arrays into a DataSet, and getEntNumEntMap turns them into Entity
 * objects keyed by number; both fill empty names from getRuntimeFormName. getFormOriDS does the
 * same folding for form designs, and getFormDataSet joins form designs with an id-to-original
 * DataSet and with getFormOriDS output. Callers pass options in a map whose keys hold Sets of
 * strings or prebuilt DataSets, and a supplied DataSet replaces the query that would otherwise
 * build it. Localized names are read for the language of the current request.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Only static methods and no fields, so every call runs its own queries and nothing is shared
 * between calls.
 */
public class FormHelper {

    @SdkInternal
    public static DataSet getEntOriDS(Map<String, Object> paraMap) {
        // The paraMap argument is not read here; getEntOriObjList gets null, so no filter applies
        // and every entity design is read.
        List<Object[]> list = getEntOriObjList(null);
        return getEntOriDSPrivate(list);
    }


    @SdkInternal
    private static DataSet getEntOriDSPrivate(List<Object[]> list) {
        // Output columns are oriEntId, oriEntNum and entName, in the same order as the positional
        // arrays from getEntOriObjList that are appended below.
        Algo algo = Algo.create("FormHelper.getEntOriDSPrivate.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriEntId", DataType.StringType));
        permFields.add(new Field("oriEntNum", DataType.StringType));

        permFields.add(new Field("entName", DataType.StringType));

        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // The arrays are changed in place before appending: a null or empty name with a non-empty
        // number, e.g. ["id1","ent_a",""], gets getRuntimeFormName("ent_a") as its third value.
        // The length check skips arrays shorter than three.
        for (Object[] objArr : list) {
            // fill a missing name with the runtime form name
            if (objArr.length >= 3 && (null == objArr[2] || StringUtils.isEmpty((String) objArr[2]))
                    && null != objArr[1] && StringUtils.isNotEmpty((String) objArr[1])) {
                String entNum = (String) objArr[1];
                objArr[2] = getRuntimeFormName(entNum);
            }
            builder.append(objArr);
        }
        DataSet ds = builder.build();
        return ds;
    }

    /**
     * The result is keyed by entity number, so if two original ids share a number, the later entry
     * in iteration order replaces the earlier one.
     */
    @SdkInternal
    public static Map<String, Entity> getEntNumEntMap(Map<String, Object> paraMap) {
        Map<String, Entity> map = new HashMap<>(8);
        List<Object[]> list = getEntOriObjList(paraMap);
        Entity one = null;
        for (Object[] objArr : list) {
            one = new Entity();
            Object idObj = objArr[0];
            Object numberObj = objArr[1];
            Object nameObj = objArr[2];
            // Rows with a null id or number are skipped; a null name becomes an empty string, so
            // the runtime-name fallback below applies to it.
            if (null != idObj && null != numberObj) {
                String entityId = String.valueOf(idObj);
                String entityNumber = String.valueOf(numberObj);
                String entityName = null == nameObj ? "" : String.valueOf(nameObj);
                one.setEntityId(entityId);
                one.setEntityNumber(entityNumber);
                one.setEntityName(entityName);
                // fall back to the runtime form name
                if (StringUtils.isEmpty(entityName) && StringUtils.isNotEmpty(entityNumber)) {
                    one.setEntityName(getRuntimeFormName(entityNumber));
                }
                map.put(entityNumber, one);
            }
        }
        return map;
    }

    /**
     * paraMap is not read, so all form designs are mapped. Forms with no localized row in the
     * current language get a null name from the left join, and that name falls back to the form
     * number.
     */
    public static DataSet getFormOriDS(Map<String, Object> paraMap) {
        // key: original form id, value: form number
        Map<String, String> oriFormIdNumMap = new HashMap<>(100);
        // key: original form id, value: form name
        Map<String, String> oriFormIdNameMap = new HashMap<>(100);
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber, b.fname ");
        sb.append(" from t_meta_formdesign a ");
        sb.append(" left join t_meta_formdesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        // The ordering decides which row wins for each original id: the number comes from the
        // first row seen and the name from the last.
        sb.append(" order by finheritpath, a.fcreatedate ");

        DB.query(DBRoute.meta, sb.toString(), new Object[] {langStr},
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            String masterId = rs.getString(2);
                            String number = rs.getString(3);
                            String name = rs.getString(4);
                            name = StringUtils.isEmpty(name) ? number : name;
                            String oriFormId = "";
                            // Rows with an empty fmasterid are originals and use their own fid;
                            // others fold onto their master, e.g. fid F2 with fmasterid F1 is
                            // grouped under F1.
                            if (StringUtils.isEmpty(masterId)) {
                                oriFormId = id;
                            } else {
                                oriFormId = masterId;
                            }
                            String oriNum = oriFormIdNumMap.get(oriFormId);

                            // 该key不存在value，则把当前value存入
                            if (StringUtils.isEmpty(oriNum)) {
                                oriFormIdNumMap.put(oriFormId, number);
                            }
                            // Unlike the number, the name is overwritten on every row: with rows
                            // F1 (number a, name A) and then F2 (master F1, number b, name B), the
                            // entry for F1 gets number a and name B.
                            oriFormIdNameMap.put(oriFormId, name);
                        }
                        return null;
                    }
                });

        Algo algo = Algo.create("FormHelper.getFormOriDS.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriFormId", DataType.StringType));
        permFields.add(new Field("oriFormNum", DataType.StringType));
        permFields.add(new Field("formName", DataType.StringType));

        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder formBuilder = algo.createDataSetBuilder(rowMeta);

        // One output row per original form id; row order follows HashMap iteration, not the query
        // order.
        for (Map.Entry<String, String> oriFormIdNum : oriFormIdNumMap.entrySet()) {
            String oriFormId = oriFormIdNum.getKey();
            String num = oriFormIdNum.getValue();
            formBuilder.append(new Object[] {oriFormId, num, oriFormIdNameMap.get(oriFormId)});
        }
        return formBuilder.build();
    }

    @SdkInternal
    private static List<Object[]> getEntOriObjList(Map<String, Object> paraMap) {
        // A null map is treated as having no filters.
        if (null == paraMap) {
            paraMap = new HashMap<>(0);
        }

        Set<String> paramEntNumSet = null;
        // Each option must be a Set when present; a value of any other type fails at the cast.
        Object paramEntNumSetObj = paraMap.get("paramEntNumSet");
        if (null != paramEntNumSetObj) {
            paramEntNumSet = (Set<String>) paramEntNumSetObj;
        }

        Set<String> modelTypeSet = null;
        Object modelTypeSetObj = paraMap.get("modelTypeSet");
        if (null != modelTypeSetObj) {
            modelTypeSet = (Set<String>) modelTypeSetObj;
        }
        Set<String> templateSet = null;
        Object templateSetObj = paraMap.get("templateSet");
        if (null != templateSetObj) {
            templateSet = (Set<String>) templateSetObj;
        }
        Set<String> typeSet = null;
        Object typeSetObj = paraMap.get("typeSet");
        if (null != typeSetObj) {
            typeSet = (Set<String>) typeSetObj;
        }

        // Each wrapInParam call is given paramList and its clause is appended right after it, so
        // the order of the clauses matches the order of the bound values.
        List<Object> paramList = new ArrayList<>(6);
        // key:fmasterid value:fnumber
        Map<String, String> oriEntIdNumMap = new HashMap<>(100);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber ");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" where 1=1 ");

        // The number filter applies only for 1 to 1000 numbers; a larger set adds no clause, and
        // every entity design matching the other filters is read.
        if (null != paramEntNumSet && !paramEntNumSet.isEmpty() && paramEntNumSet.size() <= 1000) {
            String inStr =
                    SqlUtil.wrapInParam(paramEntNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fnumber in (").append(inStr).append(") ");
            }
        }
        // The other filters are independent and combine with AND; a null or empty set adds
        // nothing.
        if (null != modelTypeSet && !modelTypeSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(modelTypeSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fmodeltype in (").append(inStr).append(") ");
            }
        }
        if (null != templateSet && !templateSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(templateSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fistemplate in (").append(inStr).append(") ");
            }
        }
        if (null != typeSet && !typeSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(typeSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.ftype in (").append(inStr).append(") ");
            }
        }

        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String id = rs.getString("fid");
                            String masterId = rs.getString("fmasterid");
                            String number = rs.getString("fnumber");
                            String oriEntId = "";
                            // Same folding as for forms, and a row with neither id is dropped.
                            // Without an ORDER BY, which number is kept for an original id depends
                            // on the order in which the database returns rows.
                            if (StringUtils.isEmpty(masterId)) {
                                oriEntId = id;
                            } else {
                                oriEntId = masterId;
                            }
                            if (StringUtils.isEmpty(oriEntId)) {
                                continue;
                            }
                            String oriNum = oriEntIdNumMap.get(oriEntId);

                            // 该key不存在value，则把当前value存入
                            if (StringUtils.isEmpty(oriNum)) {
                                oriEntIdNumMap.put(oriEntId, number);
                            }
                        }
                        return null;
                    }
                });

        // If no entity design matched, the name query is not run and the result is empty.
        if (null != oriEntIdNumMap && !oriEntIdNumMap.isEmpty()) {
        } else {
            return new ArrayList<>(0);
        }

        // Distinct numbers of the original entities; these are the keys used below to look up
        // runtime names.
        Set<String> queryEntNumSet =
                oriEntIdNumMap.values().stream().collect(Collectors.toSet());
        if (null != queryEntNumSet && !queryEntNumSet.isEmpty()) {
        } else {
            return new ArrayList<>(0);
        }

        // The builder and parameter list are reset for the second query. The locale value goes
        // first because its ? sits in the join, before any in-list.
        String langStr = RequestContext.get().getLang().name();
        sb.setLength(0);
        paramList.clear();

        sb.append("SELECT a.fid, b.fname ");
        sb.append(" from t_meta_mainentityinfo a ");
        sb.append(" left JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        paramList.add(langStr);

        sb.append(" where 1=1 ");

        // The fid filter is built from entity numbers. It is added only when the caller gave a
        // non-empty paramEntNumSet and there are at most 1000 numbers; otherwise the whole
        // t_meta_mainentityinfo table is read.
        if (null != queryEntNumSet && !queryEntNumSet.isEmpty() && null != paramEntNumSet && !paramEntNumSet.isEmpty() && queryEntNumSet.size() <= 1000) {
            String inStr =
                    SqlUtil.wrapInParam(queryEntNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fid in (").append(inStr).append(") ");
            }
        }

        Map<String, String> oriEntNumRuntimeNameMap = new HashMap<>(100);
        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String entNum = rs.getString("fid");
                            String runtimeEntName = rs.getString("fname");
                            // Keyed by fid and later looked up with the entity number, so a name
                            // is found only where fid equals that number. The left join gives a
                            // null name where no row exists for the locale.
                            oriEntNumRuntimeNameMap.put(entNum, runtimeEntName);
                        }
                        return null;
                    }
                });

        // Every original id yields exactly one array, so the list has the same size as the map.
        List<Object[]> list = new ArrayList<>(oriEntIdNumMap.size());
        for (Map.Entry<String, String> oriEntIdNum : oriEntIdNumMap.entrySet()) {
            String oriEntId = oriEntIdNum.getKey();
            String num = oriEntIdNum.getValue();

            String runtimeName = oriEntNumRuntimeNameMap.get(num);
            // A missing name becomes an empty string, which getEntOriDSPrivate and getEntNumEntMap
            // then replace with getRuntimeFormName.
            list.add(new Object[] {oriEntId, num, StringUtils.isEmpty(runtimeName) ? "" : (runtimeName)});
        }
        return list;
    }

    /**
     * Non-template entities from t_perm_ent, without ReportQueryListModel ones and the given entity numbers,
     * with their runtime names.
     */
    @SdkInternal
    private static DataSet getEntityDataSetOptimize(Set<String> entNumNotInSet) {
        StringBuilder sb = new StringBuilder();
        List<Object> paramList = new ArrayList<>();
        // Reads the basedata route rather than meta; ftemplate is compared with the string '0',
        // and the NOT IN on fentnum is added only for a non-empty set.
        sb.append("select fentid, fentnum, fmodeltype from t_perm_ent ");
        sb.append(" where ftemplate = '0' and fmodeltype <> 'ReportQueryListModel' ");
        if (null != entNumNotInSet && !entNumNotInSet.isEmpty()) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fentnum not in (").append(inStr).append(")");
            }
        }

        // Runtime names are fetched once for all entities before the rows are read, and the lookup
        // below uses the entity number as the key.
        Map<String, String> entNumNameMapOfRuntime = getEntNumNameMapOfRuntime(null, false, null);

        // The source ds is closed when the block ends; the returned DataSet is built by entBuilder
        // from the values read.
        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName() + ".getEntityDataSetOptimize", DBRoute.basedata,
                sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            Algo algo = Algo.create("FormHelper.getEntityDataSetOptimize.createDs");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("oriEntId", DataType.StringType));
            permFields.add(new Field("oriEntNum", DataType.StringType));
            permFields.add(new Field("entName", DataType.StringType));

            permFields.add(new Field("modeltype", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder entBuilder = algo.createDataSetBuilder(rowMeta);

            while (ds.hasNext()) {
                Row row = ds.next();
                String fentid = row.getString("fentid");
                String fentnum = row.getString("fentnum");
                // An entity without a runtime name gets a single space, not the empty string used
                // in getEntOriObjList.
                String entName =
                        null == entNumNameMapOfRuntime.get(fentnum) ? " " : entNumNameMapOfRuntime.get(fentnum);

                String fmodeltype = row.getString("fmodeltype");

                entBuilder.append(new Object[] {fentid, fentnum, entName, fmodeltype});
            }

            return entBuilder.build();
        }
    }

    private static DataSet getFormDataSet(Map<String, Object> paraMap) {
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // entNumNotInSet here holds form numbers, excluded through a NOT IN on fnumber; a missing
        // key means nothing is excluded.
        Set<String> formNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean formNumNotInSetIsNotEmpty = null != formNumNotInSet && !formNumNotInSet.isEmpty();
        List<Object> notInParamList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid formId, a.fmodeltype modeltype ");
        sb.append(" from t_meta_formdesign a");
        // The inner join drops forms that have no localized row for the current language.
        sb.append(" inner join t_meta_formdesign_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        sb.append(" where a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ");
        if (formNumNotInSetIsNotEmpty) {
            String inStr = SqlUtil.wrapInParam(formNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()),
                    notInParamList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and a.fnumber not in (").append(inStr).append(")");
            }
        }

        String langStr = RequestContext.get().getLang().name();
        // the locale parameter comes first in the statement
        List<Object> paramList = new ArrayList<>(notInParamList.size() + 1);
        paramList.add(langStr);
        paramList.addAll(notInParamList);
        DataSet formDesignDS = DB.queryDataSet(
                FormHelper.class.getName() + ".getFormDataSet",
                DBRoute.meta, sb.toString(),
                paramList.toArray(new Object[paramList.size()]));

        Object formIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        // An id-to-original DataSet supplied under entIdOriMapDataSet is used through copy();
        // otherwise one is built from paraMap. The join on formId keeps modeltype, adds oriFormId,
        // and distinct removes repeated pairs.
        DataSet formIdOriMapDataSet = null == formIdOriMapDataSetObj ? getFormIdOriMapDataSet2(paraMap)
                : ((DataSet)formIdOriMapDataSetObj).copy();
        formDesignDS = formDesignDS.join(formIdOriMapDataSet)
                .on("formId", "formId")
                .select(new String[] {"modeltype"}, new String[] {"oriFormId"})
                .finish().distinct();

        Object formOriDSObj =  paraMap.get("entOriDS");
        DataSet formOriDS = null == formOriDSObj ? getFormOriDS(paraMap) : ((DataSet)formOriDSObj).copy();
        // The second join on oriFormId adds the original number and name, so each row carries
        // modeltype, oriFormId, oriFormNum and formName.
        formDesignDS = formDesignDS.join(formOriDS)
                .on("oriFormId", "oriFormId")
                .select(new String[] {"modeltype"}, new String[] {"oriFormId", "oriFormNum", "formName"})
                .finish().distinct();

        return formDesignDS;
    }

    @SdkInternal
    private static DataSet getPermBizObjAppDataSet(Map<String, Object> paraMap) {
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // The entNumNotInSet values exclude rows by fbizobjid on the basedata route, and the
        // queried DataSet is returned unclosed.
        Set<String> entNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        List<Object> paramList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizappid, fbizobjid from t_perm_bizobjapp where 1=1 ");

        if (entNumNotInSetIsNotEmpty) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fbizobjid not in (").append(inStr).append(")");
            }
        }

        return DB.queryDataSet(FormHelper.class.getName() + ".getPermBizObjAppDataSet",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    /**
     * Original app id to original entity id of the forms related to business units.
     */
    @SdkInternal
    private static DataSet queryBizUnitRelFormDataSet(Map<String, Object> paraMap) {
        StringBuilder sb = new StringBuilder();
        // Reads every business-unit-to-form row. paraMap must not be null here, because it is read
        // without a null check and supplies only the optional prebuilt DataSets.
        sb.append("select a.fbizappid , a.fformid from t_meta_bizunitrelform a");

        Object appIdOriMapDataSetObj = paraMap.get("appIdOriMapDataSet");
        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");

        // Each id-to-original DataSet comes from paraMap through copy() when present and is built
        // here otherwise; all three are resources of this block.
        try (DataSet bizunitrelformDS = DB.queryDataSet(FormHelper.class.getName() + ".queryBizUnitRelForm",
                DBRoute.meta, sb.toString()).distinct();
             DataSet appIdOriMapDataSet = null == appIdOriMapDataSetObj ? AppHelper.getAppIdOriMapDataSet(paraMap)
                     : ((DataSet)appIdOriMapDataSetObj).copy();
             DataSet entIdOriMapDataSet = null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap)
                     : ((DataSet)entIdOriMapDataSetObj).copy();
        ) {
            // fformid oriAppId
            try (DataSet appFormDS = bizunitrelformDS.join(appIdOriMapDataSet)
                    .on("fbizappid", "appId")
                    .select(new String[] {"fformid"}, new String[] {"oriAppId"})
                    .finish().distinct();
            ) {
                // The first join maps each app id to its original app id, and this one maps
                // fformid to the original entity id, leaving distinct oriAppId and oriEntId pairs.
                return appFormDS.join(entIdOriMapDataSet)
                        .on("fformid", "entId")
                        .select(new String[] {"oriAppId"}, new String[] {"oriEntId"})
                        .finish().distinct();
            }
        }
    }

    @SdkInternal
    public static DataSet getFormIdOriMapDataSet(Map<String, Object> paraMap) {
        // Maps the id of every entity design, except those with excluded numbers, to the id of its
        // original design.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        Set<String> entNumNotInSet =
                null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        List<Object> paramList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fmasterid from t_meta_entitydesign where 1=1");
        if (entNumNotInSetIsNotEmpty) {
            String inStr =
                    SqlUtil.wrapInParam(entNumNotInSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fnumber not in (").append(inStr).append(")");
            }
        }
        // Only the queried ds is closed by the block; the result comes from idBuilder.
        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName(),
                DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("entId", DataType.StringType));
            permFields.add(new Field("oriEntId", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder idBuilder = algo.createDataSetBuilder(rowMeta);

            while (ds.hasNext()) {
                Row row = ds.next();
                String entId = row.getString("fid");
                String fmasterid = row.getString("fmasterid");
                // An empty or single-space fmasterid marks an original, e.g. fid E1 with fmasterid
                // " " yields (E1, E1), while fid E2 with fmasterid E1 yields (E2, E1).
                idBuilder.append(new Object[] {entId,
                        StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid) ? entId : fmasterid});
            }
            return idBuilder.build();
        }
    }
}
