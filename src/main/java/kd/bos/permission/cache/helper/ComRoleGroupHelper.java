/*
 * Loads common role groups from perm_rolegroup and indexes them by number, restricting the query
 * to the given numbers when the set is non-empty.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class ComRoleGroupHelper {
	public static Map<String, Set<ComRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
		Map<String, Set<ComRoleGroup>> map = new HashMap<>(8);
		
		List<QFilter> qFilterList = new ArrayList<>(10);
		// Without numbers no filter is added, so the query returns every role group.
		if (null != numberSet && !numberSet.isEmpty()) {
			qFilterList.add(new QFilter("number", "in", numberSet));
		}
		
		// The DataSet is closed by try-with-resources once iteration ends or fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet("ComRoleGroupHelper.getNumberGroupMap", "perm_rolegroup", "id, number, name", 
				qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			ComRoleGroup one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new ComRoleGroup();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setId(id);
				one.setNumber(number);
				one.setName(name);
				
				// Groups are collected per number, so duplicate numbers end up in one set under a
				// single key.
				map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
			}
		}
		return map;
	}
}
