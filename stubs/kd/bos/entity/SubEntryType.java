/* Stand-in for the platform (not part of the permission module): the row type of an entry nested in an entry. */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String table) {
        super(name, table);
    }
}
