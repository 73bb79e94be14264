interface FlagTables {

    /**
     * Always {0, 3, 0, 0}; flag is always true.
     */
    final static int[] valueArray=initValueArray();

    final static boolean flag=initFlag();

    static int[] initValueArray() {
        int[] flag1c={0,3,0,0};
        return flag1c;
    }

    static boolean initFlag() {
        return true;
    }
}
