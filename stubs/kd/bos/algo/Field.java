/* Stand-in for the platform (not part of the permission module): a named, typed column of a data set. */
package kd.bos.algo;

public class Field {

    final String name;
    final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
