/**
 * Holds fixed goal and step tables plus four coordinates. goalThresholds, goalRewards and
 * goalCategories each have 40 entries, so one index is valid in all three.
 */
interface SampleTables {

    /**
     * Eleven steps that rise by 5 up to 25, then by 3 up to 40.
     */
    final static int[] stepValues={0,5,10,15,20,25,28,31,
                            34,37,40};

    /**
     * Entries taken from Config are read when this interface initializes. Config.valueTable
     * therefore needs at least 13 entries, and the last row of Config.rankTable at least 2.
     */
    final static int[] goalThresholds={50,100,150,60,120,
                            250,290,315,10000,
                            20000,10,20,300,
                            600,900,6,
                            7,8,100,200,
                            50,100,150,50,
                            100,15,12000,Config.rankTable[Config.rankTable.length-1][1],
                            1,3,5,4,
                            8,12,Config.valueTable[4],Config.valueTable[12],
                            Config.valueTable[Config.valueTable.length-1],
                            99999,999999,999999999};

    final static int[] goalRewards={3000,4000,5000,4000,
                            5000,4000,5000,6000,
                            5000,6000,5000,6000,
                            7000,6000,7000,6000,
                            7000,8000,7000,8000,
                            8000,9000,10000,9000,10000,
                            5555,55555,555555,6666,
                            66666,666666,7777,77777,
                            777777,8888,88888,888888,
                            9999,99999,999999};

    final static int[] goalCategories={0,0,0,1,1,2,2,2,
                           3,3,4,4,5,5,5,6,6,6,
                           7,7,8,8,8,9,9,11,10,
                           10,12,12,12,13,13,13,
                           10,10,10,14,14,14};

    /**
     * All four are compile-time constants that the compiler inlines where they are used;
     * lowerEdgeInset is 234 - 6 = 228.
     */
    final static int centerX=120,centerY=120,lowerEdge=234,lowerEdgeInset=lowerEdge-6;
}
