/**
 * Holds a four-entry int table and a boolean, both set once at interface initialization.
 */
interface FlagTables {

    final static int[] valueArray=initValueArray();

    final static boolean flag=initFlag();

    static int[] initValueArray() {
        return new int[]{0,3,0,0};
    }

    static boolean initFlag() {
        return true;
    }
}
