/*
 * Checks organization and view lookups against a small seeded database. Before each test, seed
 * resets the host and inserts two views, two org patterns, four named orgs and their tree rows in
 * each view. The tests then query those rows through OrgHelper, OrgViewSchemaHelper and
 * PermCommonUtil: by id, number and name, view-id resolution, long-number paths, sorting and duty
 * filtering. Each test reads only rows that seed inserts.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.TestHost;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;

class OrgJobsTest {

    /** Views 11 ("01") and 16 ("15"); orgs 100 (corporate) over 101 and 102 (disabled) in 01, over 103 in 15. */
    @BeforeEach
    void seed() {
        TestHost.reset(1L);
        TestHost.sql("insert into t_org_viewschema (fid, fnumber) values (11, '01'), (16, '15')");
        TestHost.sql("insert into t_org_pattern (fid, fnumber, fpatterntype) values (7, 'P7', '1'), (8, 'P8', '3')");
        org(100, "Head", '1', 7);
        org(101, "Sales", '1', 8);
        org(102, "Sales", '0', 8);
        org(103, "Plant", '1', 7);
        TestHost.sql("insert into t_org_structure (forgid, fviewid, fparentid, flongnumber) values (100, 11, 0, '100'),"
                + " (101, 11, 100, '100!101'), (102, 11, 100, '100!102'), (100, 16, 0, '100'), (103, 16, 100, '100!103')");
    }

    /**
     * Stores the org number as "O" plus the id and adds a zh_CN name row; enable is written as a
     * one-character string, so '0' makes 102 the disabled org.
     */
    private static void org(long id, String name, char enable, long pattern) {
        TestHost.sql("insert into t_org_org (fid, fnumber, fenable, fpatternid) values (?, ?, ?, ?)", id, "O" + id,
                String.valueOf(enable), pattern);
        TestHost.sql("insert into t_org_org_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, name);
    }

    @Test
    void orgsAndViewsByIdNumberAndName() {
        // Org 102 is missing from both id sets, yet the full map still returns its name, so the id
        // sets leave out disabled orgs and the full map keeps them.
        assertEquals(Set.of(100L, 101L, 103L), OrgHelper.getOrgIdSet0115());
        assertEquals(Set.of(100L, 101L, 103L), Set.copyOf(PermCommonUtil.getAllOrgIds()));
        assertEquals("Sales", OrgHelper.getAllOrgMap().get(102L).getName());
        assertEquals("Plant", OrgHelper.getAllOrgNameMap().get("103"));
        // Id 999 has no row and is dropped rather than mapped to null, as the size check of 1
        // shows.
        assertEquals("O101", OrgHelper.getOrgMap(List.of(101L, 999L)).get(101L).getNumber());
        assertEquals(1, OrgHelper.getOrgMap(List.of(101L, 999L)).size());
        // Names are not unique: 101 and 102 are both "Sales", so one name maps to a set of Dims.
        Map<String, Set<Dim>> byName = OrgHelper.getOrgMap(Set.of("Sales"), "name");
        assertEquals(Set.of(101L, 102L), byName.get("Sales").stream().map(Dim::getDimId).collect(Collectors.toSet()));
        assertEquals("Head", OrgHelper.getOrgMap(Set.of("O100"), "number").get("O100").iterator().next().getDimName());
        assertEquals("1", OrgHelper.getOrgPatternMap().get("7").getPatternType());
        // The third element is true for org 100, whose pattern 7 has type '1', and false for 101,
        // whose pattern 8 has type '3'.
        Map<String, Object[]> info = OrgHelper.getOrgInfoMap(Set.of("100", "101"));
        assertArrayEquals(new Object[]{"O100", "Head", true}, info.get("100"));
        assertArrayEquals(new Object[]{"O101", "Sales", false}, info.get("101"));
        // Long numbers stored with "!" come back with spaces, and 103 is absent because it sits
        // only in view 16, not in view 11.
        assertEquals(Map.of("100", "100", "101", "100 101"), OrgHelper.getOrgIdLongNumMap(Set.of("100", "101", "103"), 11L));

        // Sorting happens in place: unknown 999 is removed and the rest follow their order in view
        // 11.
        List<String> ids = new ArrayList<>(List.of("102", "101", "999", "100"));
        OrgHelper.orgDataSort(ids, 11L);
        assertEquals(List.of("100", "101", "102"), ids);
        // Order of the input is kept, 103 is dropped as outside view "01", and the disabled 102
        // stays.
        assertEquals(List.of(101L, 102L), OrgHelper.filterOrgDuty(List.of(103L, 101L, 102L), "01"));
    }

    @Test
    void viewIdsByNumberOrIdAndTheirMisses() {
        // A blank or unknown number gives 0 here, while the PermCommonUtil variant gives null for
        // the same miss.
        assertEquals(16L, OrgViewSchemaHelper.getViewId("15"));
        assertEquals(0L, OrgViewSchemaHelper.getViewId(""));
        assertEquals(0L, OrgViewSchemaHelper.getViewId("nope"));
        assertEquals(11L, OrgHelper.getViewIdByNumber("01"));
        assertEquals(0L, OrgHelper.getViewIdByNumber("nope"));
        assertEquals(11L, PermCommonUtil.getViewIdByNumber("01"));
        assertNull(PermCommonUtil.getViewIdByNumber("nope"));
        // Accepts either a view id ("16") or a view number ("01") and answers {number, id};
        // non-numeric or unknown input gives two empty strings.
        assertArrayEquals(new String[]{"15", "16"}, OrgHelper.getSuitableViewId("16"));
        assertArrayEquals(new String[]{"01", "11"}, OrgHelper.getSuitableViewId("01"));
        assertArrayEquals(new String[]{"", ""}, OrgHelper.getSuitableViewId("abc"));
        assertArrayEquals(new String[]{"", ""}, OrgHelper.getSuitableViewId("99"));
    }

    @Test
    void moreThanTenThousandIdsAreIntersectedWithTheWholeView() {
        // 10001 ids cross the ten-thousand boundary named by the test; results are compared as
        // TreeSets because order is not asserted, and an unknown view yields an empty list.
        List<Long> many = LongStream.rangeClosed(1, 10001).boxed().collect(Collectors.toList());
        assertEquals(new TreeSet<>(List.of(100L, 101L, 102L)), new TreeSet<>(OrgHelper.filterOrgDuty(many, "01")));
        assertEquals(List.of(), OrgHelper.filterOrgDuty(many, "nope"));
    }
}
