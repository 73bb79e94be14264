/**
 * Layout constants, partly derived from the screen size.
 */

interface LayoutMetricsA {

    /**
     * Values from init methods are not compile-time constants, so other classes read them at run
     * time, which triggers this interface's initialization. Fields initialize in textual order, so
     * a field can rely only on those declared above it.
     */
    public final static int layoutA = initLayoutA();

    public final static int layoutB = initLayoutB();

    /**
     * Evaluates to 178 + 30 + 5 = 213.
     */
    public final static int layoutC = layoutA + 30 + 5;

    /**
     * Evaluates to 254, which is 32 less than layoutB.
     */
    public final static int layoutD = layoutB - 32;

    public final static int layoutE = initLayoutE();

    /**
     * Evaluates to 266.
     */
    public final static int layoutF = layoutB - 20;

    /**
     * Reads Engine.screenSize once, when the interface initializes, so later changes to the screen
     * size do not reach these fields. With a size of 240 this is 120 / 4 = 30.
     */
    public final static int layoutG2 = (Engine.screenSize >> 1) / 4;

    /**
     * Adds a quarter of the screen size, so 240 gives 30 + 60 = 90.
     */
    public final static int layoutH = layoutG2 + (Engine.screenSize >> 1) / 2;

    /**
     * Clears the lowest bit, rounding screenSize down to an even number: 241 gives 240, and 240
     * stays 240.
     */
    public final static int layoutI = Engine.screenSize >> 1 << 1;

    public final static int layoutJ = initLayoutJ();

    public final static int layoutK = initLayoutK();

    public final static int layoutL = initLayoutL();

    /**
     * Comes to about 0.596 of screenSize, with each shifted term truncated separately, so 240
     * gives 120 + 15 + 7 + 0 = 142.
     */
    public final static int layoutM = (Engine.screenSize >> 1) + (Engine.screenSize >> 4)
            + (Engine.screenSize >> 5) + (Engine.screenSize >> 9);

    /**
     * Takes a sixteenth and a 128th off screenSize, so 240 gives 240 - 15 - 1 = 224.
     */
    public final static int layoutN = Engine.screenSize - (Engine.screenSize >> 4) - (Engine.screenSize >> 7);

    public final static int layoutO = initLayoutO();

    public final static int layoutP = initLayoutP();

    public final static int layoutQ = initLayoutQ();

    public final static int layoutR = initLayoutR();

    public final static int layoutS = initLayoutS();

    /**
     * Integer division by 1000 truncates whatever Engine.scale returns, so any result below 1000
     * gives 0.
     */
    public final static int layoutT = Engine.scale(200) / 1000;

    public final static int layoutU = initLayoutU();

    public final static int layoutV = initLayoutV();

    public final static int layoutW = initLayoutW();

    public final static int layoutX = initLayoutX();

    public final static int layoutY = initLayoutY();

    public final static int layoutZ = initLayoutZ();

    /**
     * Copies layoutY (237), just as layoutUpperB copies layoutZ (234).
     */
    public final static int layoutUpperA = (layoutY);

    public final static int layoutUpperB = (layoutZ);

    public final static int layoutUpperC = initLayoutUpperC();

    public final static int layoutUpperD = initLayoutUpperD();

    public final static int layoutUpperE = initLayoutUpperE();

    public final static int layoutUpperF = initLayoutUpperF();

    public final static int layoutUpperG = initLayoutUpperG();

    public final static int layoutUpperH = initLayoutUpperH();

    public final static int layoutUpperI = initLayoutUpperI();

    public final static int layoutUpperJ = initLayoutUpperJ();

    public final static int layoutUpperK = initLayoutUpperK();

    public final static int layoutUpperL = initLayoutUpperL();

    public final static int layoutUpperM = initLayoutUpperM();

    public final static int layoutUpperN = initLayoutUpperN();

    public final static int layoutUpperO = initLayoutUpperO();

    public final static int layoutUpperP = initLayoutUpperP();

    public final static int layoutUpperQ = initLayoutUpperQ();

    public final static int layoutUpperR = initLayoutUpperR();

    /**
     * Evaluates to 237 - 55 = 182.
     */
    public final static int layoutUpperS = layoutUpperP - 45 - 10;

    public final static int layoutUpperT = initLayoutUpperT();

    /**
     * Evaluates to 237 - 30 = 207.
     */
    public final static int layoutUpperU = layoutUpperP - 30;

    public final static int layoutUpperV = initLayoutUpperV();

    public final static int layoutUpperW = initLayoutUpperW();

    public final static int layoutUpperX = initLayoutUpperX();

    /**
     * Evaluates to 236 - 8 = 228.
     */
    public final static int layoutUpperY = layoutUpperV - 8;

    public final static int layoutUpperZ = initLayoutUpperZ();

    public final static int layoutAa = initLayoutAa();

    public final static int layoutAb = initLayoutAb();

    public final static int layoutAc = initLayoutAc();

    public final static int layoutAd = initLayoutAd();

    /**
     * Serves as the base for layoutC.
     */
    static int initLayoutA() {
        return 178;
    }
    
    /**
     * Serves as the base for both layoutD and layoutF.
     */
    static int initLayoutB() {
        return 286;
    }
    
    static int initLayoutE() {
        return 199;
    }

    static int initLayoutJ() {
        return 120;
    }

    static int initLayoutK() {
        return 106;
    }

    static int initLayoutL() {
        return 120;
    }

    static int initLayoutO() {
        return 106;
    }

    static int initLayoutP() {
        return 302;
    }

    static int initLayoutQ() {
        return 225;
    }

    static int initLayoutR() {
        return 230;
    }

    static int initLayoutS() {
        return 240;
    }

    static int initLayoutU() {
        return 120;
    }

    static int initLayoutV() {
        return 120;
    }

    static int initLayoutW() {
        return 205;
    }

    static int initLayoutX() {
        return 205;
    }

    /**
     * Also read by initLayoutZ and copied into layoutUpperA.
     */
    static int initLayoutY() {
        return 237;
    }

    /**
     * Reads layoutY, which already holds 237 because it is declared earlier, giving 234. If this
     * field were declared above layoutY, it would read 0 instead.
     */
    static int initLayoutZ() {
        return layoutY - 3;
    }

    static int initLayoutUpperC() {
        return 120;
    }

    static int initLayoutUpperD() {
        return 120;
    }

    static int initLayoutUpperE() {
        return 237;
    }

    static int initLayoutUpperF() {
        return 237;
    }

    static int initLayoutUpperG() {
        return 120;
    }

    static int initLayoutUpperH() {
        return 120;
    }

    static int initLayoutUpperI() {
        return 240;
    }

    static int initLayoutUpperJ() {
        return 234;
    }

    static int initLayoutUpperK() {
        return 120;
    }

    static int initLayoutUpperL() {
        return 120;
    }

    static int initLayoutUpperM() {
        return 120;
    }

    static int initLayoutUpperN() {
        return 124;
    }

    static int initLayoutUpperO() {
        return 300;
    }

    /**
     * Serves as the base for layoutUpperS and layoutUpperU.
     */
    static int initLayoutUpperP() {
        return 237;
    }

    static int initLayoutUpperQ() {
        return 120;
    }

    static int initLayoutUpperR() {
        return 120;
    }

    static int initLayoutUpperT() {
        return 120;
    }

    /**
     * Serves as the base for layoutUpperY.
     */
    static int initLayoutUpperV() {
        return 236;
    }

    static int initLayoutUpperW() {
        return 120;
    }

    static int initLayoutUpperX() {
        return 120;
    }

    static int initLayoutUpperZ() {
        return 249;
    }

    static int initLayoutAa() {
        return 249;
    }

    static int initLayoutAb() {
        return 220;
    }

    static int initLayoutAc() {
        return 120;
    }

    static int initLayoutAd() {
        return 120;
    }
}
