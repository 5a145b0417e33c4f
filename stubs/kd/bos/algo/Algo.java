/* Stand-in for the platform (not part of the permission module): entry point that hands out in-memory data set builders. */
package kd.bos.algo;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }
}
