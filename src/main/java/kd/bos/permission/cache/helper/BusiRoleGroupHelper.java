/*
 * Loads business role groups from perm_busirolegroup and indexes them by number, limiting the
 * query to the given numbers when any are supplied.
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
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BusiRoleGroupHelper {
	public static Map<String, Set<BusiRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
		Map<String, Set<BusiRoleGroup>> map = new HashMap<>(8);
		
		List<QFilter> qFilterList = new ArrayList<>(10);
		// A null or empty set adds no filter, so every business role group is loaded.
		if (null != numberSet && !numberSet.isEmpty()) {
			qFilterList.add(new QFilter("number", "in", numberSet));
		}
		
		// The try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet("BusiRoleGroupHelper.getNumberGroupMap", "perm_busirolegroup", "id, number, name", 
				qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			BusiRoleGroup one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new BusiRoleGroup();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setId(id);
				one.setNumber(number);
				one.setName(name);
				
				// Several groups may share a number, so each number maps to a set; two rows with
				// number R1 give one key holding two groups.
				map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
			}
		}
		return map;
	}
}
