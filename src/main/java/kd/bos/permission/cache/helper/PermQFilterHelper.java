/*
 * Combines ORM QFilter conditions for permission queries. nestQFilter ANDs the non-null filters of
 * an array onto the first one. mergeIdFilter breaks the filters into atomic conditions with
 * recombine and takes out the top-level "id" conditions that use an equality or in/not-in
 * comparison. It folds those into one "id in" or "id not in" filter, collecting values through
 * addPkIdToIds, while all other conditions pass through. When the id conditions can never match,
 * only a single "id" filter with a null value is returned.
 */
package kd.bos.permission.cache.helper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class PermQFilterHelper {

	private static final Log logger = LogFactory.getLog(PermQFilterHelper.class);

	/**
	 * Returns null for a null or empty array, or one holding only nulls; otherwise it returns the
	 * first non-null element, with each later non-null element passed to its and().
	 */
	public static QFilter nestQFilter(QFilter[] arr) {
		if (arr == null || arr.length == 0)
			return null;
		boolean existNotNullQFilter = false;
		for (QFilter qFilter : arr) {
			if (qFilter != null) {
				existNotNullQFilter = true;
				break;
			}
		}
		if (!existNotNullQFilter) {
			return null;
		}
		QFilter firstFilter = null;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null)
				continue;
			if (firstFilter == null) {
				firstFilter = arr[i];
			} else {
				firstFilter.and(arr[i]);
			}
		}
		return firstFilter;
	}

	/**
	 * Returns the input array as given when there is nothing to merge: no filters, no atomic
	 * pieces, or no qualifying id conditions.
	 */
	public static QFilter[] mergeIdFilter(QFilter... filters) {
		if (filters == null || filters.length == 0) {
			return filters;
		}
		List<QFilter> allAtomicFilters = new ArrayList<QFilter>(8);
		for (QFilter qFilter : filters) {
			if (qFilter == null) {
				continue;
			}
			// Null filters, empty recombine() results and null pieces are skipped.
			QFilter[] recomQFilters = qFilter.recombine();
			if (recomQFilters == null || recomQFilters.length == 0) {
				continue;
			}
			for (QFilter filter : recomQFilters) {
				if (filter != null) {
					allAtomicFilters.add(filter);
				}
			}
		}
		if (allAtomicFilters.isEmpty()) {
			return filters;
		}
		List<QFilter> allIdFilters = new ArrayList<>();

		// 取出不带嵌套条件的id过滤条件单独合并
		Iterator<QFilter> iterator = allAtomicFilters.iterator();
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			List<QFilter.QFilterNest> nests = qFilter.getNests(false);
			String compareSymbol = qFilter.getCP();
			boolean suitFilterFlag = "!=".equals(compareSymbol) || "<>".equals(compareSymbol) || "not in".equals(compareSymbol)
					|| "in".equals(compareSymbol) || "=".equals(compareSymbol);
			// Only "id" conditions with no nests qualify. They are removed from the atomic list so
			// that they are not kept next to the merged filter.
			if ("id".equals(qFilter.getProperty()) && (nests == null || nests.isEmpty()) && suitFilterFlag) {
				allIdFilters.add(qFilter);
				iterator.remove();
			}

		}
		if (allIdFilters.isEmpty()) {
			return filters;
		}
		Set<Object> positiveIds = null;
		Set<Object> negativeIds = new HashSet<>();
		List<QFilter> unexpectedQFilters = new ArrayList<>(8);
		for (QFilter qFilter : allIdFilters) {
			String compareSymbol = qFilter.getCP();
			Object value = qFilter.getValue();
			// A null value for "in" or "=" matches no row, so the method returns at once with that
			// single filter.
			if ("in".equals(compareSymbol) || "=".equals(compareSymbol)) {
				if (value == null) {
					// id in null or id = null意味着结果为空
					logger.info("PermQFilterHelper.mergeIdFilter: \"id in null\" or \"id = null\"  is always false.");
					return new QFilter[] { new QFilter("id", compareSymbol, null) };
				}

				// Positive sets are intersected and negatives are removed later. Example: id in
				// (1,2,3) and id = 2 give {2}; adding id <> 2 leaves the set empty, so "id = null"
				// is returned.
				int unexpectedSize = unexpectedQFilters.size();
				Set<Object> tempPkIds = new HashSet<>(8);
				addPkIdToIds(tempPkIds, qFilter, unexpectedQFilters);
				if (unexpectedQFilters.size() > unexpectedSize) {
					continue;
				}
				if (positiveIds == null) {
					positiveIds = tempPkIds;
				} else {
					// 多个正向id条件取交集
					positiveIds.retainAll(tempPkIds);
					if (positiveIds.isEmpty()) {
						logger.info("PermQFilterHelper.mergeIdFilter:id intersection is empty,  always false.");
						return new QFilter[] { new QFilter("id", compareSymbol, null) };
					}
				}
			} else if ("!=".equals(compareSymbol) || "<>".equals(compareSymbol) || "not in".equals(compareSymbol)) {
				if (value == null) {
					// id <> null或id not in null意味着一定为真
					logger.info(
							"PermQFilterHelper.mergeIdFilter:\"id <> null\" or \"id not in null\" is always true.");
					// A null "not in" or "<>" value excludes nothing and is dropped.
					continue;
				}
				addPkIdToIds(negativeIds, qFilter, unexpectedQFilters);
			}
		}

		QFilter finalIdFilter = null;
		if (positiveIds != null) {
			positiveIds.removeAll(negativeIds);
			if (positiveIds.isEmpty()) {
				logger.info("PermQFilterHelper.mergeIdFilter:id intersetion is empty, is always false.");
				return new QFilter[] { new QFilter("id", "=", null) };
			}
			// The merged filter is appended after the non-id conditions, and the conditions whose
			// values could not be read go last.
			finalIdFilter = new QFilter("id", "in", positiveIds);
		} else {
			if (!negativeIds.isEmpty()) {
				finalIdFilter = new QFilter("id", "not in", negativeIds);
			}
		}

		if (finalIdFilter != null) {
			allAtomicFilters.add(finalIdFilter);
		}
		if (!unexpectedQFilters.isEmpty()) {
			allAtomicFilters.addAll(unexpectedQFilters);
		}
		return allAtomicFilters.toArray(new QFilter[allAtomicFilters.size()]);
	}

	/**
	 * Reads the condition's value as an Iterable, an array, or a single String or Long, adding
	 * every element to pkIds. Any other value type puts the whole condition into
	 * unexpectedQFilters unchanged. Both callers check for a null value first, so value is never
	 * null here.
	 */
	private static void addPkIdToIds(Set<Object> pkIds, QFilter curFilter, List<QFilter> unexpectedQFilters) {
		Object value = curFilter.getValue();
		if (value instanceof Iterable) {
			@SuppressWarnings("rawtypes")
			Iterator iterator = ((Iterable) value).iterator();
			while (iterator.hasNext()) {
				Object pkId = iterator.next();
				pkIds.add(pkId);
			}
		} else if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				Object element = Array.get(value, i);
				pkIds.add(element);
			}
		} else if (value instanceof String || value instanceof Long) {
			pkIds.add(value);
		} else {
			unexpectedQFilters.add(curFilter);
			logger.warn("PermQFilterHelper.addPkIdToIds, unexpected value found： " + curFilter.toCurrentString());
		}
	}
}
