// 查表与索引常量
interface LookupTables {
    /**
     * Eleven entries, rising by 5 up to 25 and then by 3 up to 40.
     */
    public final static int[] levelSteps = {0, 5, 10, 15, 20, 25, 28, 31, 34, 37, 40};
    /**
     * Entries read from GameData are filled in when this interface initializes, which throws if
     * rowTable is empty or valueTable has fewer than thirteen entries.
     */
    public final static int[] thresholds = {50, 100, 150, 60, 120, 250, 290, 315, 10000, 20000, 10, 20, 300, 600, 900, 6, 7, 8, 100, 200, 50, 100, 150, 50, 100, 15, 12000, GameData.rowTable[GameData.rowTable.length - 1][1], 1, 3, 5, 4, 8, 12, GameData.valueTable[4], GameData.valueTable[12], GameData.valueTable[GameData.valueTable.length - 1], 99999, 999999, 999999999};
    /**
     * Forty entries, the same count as levelIndexes below.
     */
    public final static int[] amounts = {3000, 4000, 5000, 4000, 5000, 4000, 5000, 6000, 5000, 6000, 5000, 6000, 7000, 6000, 7000, 6000, 7000, 8000, 7000, 8000, 8000, 9000, 10000, 9000, 10000, 5555, 55555, 555555, 6666, 66666, 666666, 7777, 77777, 777777, 8888, 88888, 888888, 9999, 99999, 999999};
    /**
     * Forty entries with values from 0 to 14.
     */
    public final static int[] levelIndexes = {0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 11, 10, 10, 12, 12, 12, 13, 13, 13, 10, 10, 10, 14, 14, 14};
    public final static int baseLevel = 200;
    public final static int stepLimit = 70;
    public final static int maxLevel = 394;
    /**
     * Six below maxLevel, giving 388.
     */
    public final static int maxLevelTrim = maxLevel - 6;
}
