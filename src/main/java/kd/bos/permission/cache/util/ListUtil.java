/*
 * Collection helpers. Every method returns a new collection and leaves its arguments unchanged.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {

    private ListUtil() {
    }

    /**
     * Splits the list, in order, into n parts whose sizes differ by at most one, e.g. 5 items into
     * 2 parts gives sizes 3 and 2. No part is empty: n is capped at the list size, and an empty
     * list or n below 1 gives no parts.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>();
        if (source == null || source.isEmpty() || n < 1) {
            return result;
        }
        int parts = Math.min(n, source.size());
        int base = source.size() / parts;
        int rest = source.size() % parts;
        int from = 0;
        for (int i = 0; i < parts; i++) {
            int to = from + base + (i < rest ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    /** The elements both sets hold; a null set counts as empty. */
    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<>();
        if (a == null || b == null) {
            return result;
        }
        for (T one : a) {
            if (b.contains(one)) {
                result.add(one);
            }
        }
        return result;
    }

    @SafeVarargs
    public static <T> Set<T> newHashSet(T... items) {
        return items == null ? new HashSet<>() : new HashSet<>(Arrays.asList(items));
    }

    /** The elements of a that b does not hold, in the order of a. */
    public static <T> List<T> removeAll(List<T> a, List<T> b) {
        List<T> result = a == null ? new ArrayList<>() : new ArrayList<>(a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /** The elements of a that b does not hold. */
    public static <T> Set<T> removeAll(Set<T> a, Set<T> b) {
        Set<T> result = a == null ? new HashSet<>() : new HashSet<>(a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }
}
