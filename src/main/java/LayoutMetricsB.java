/**
 * Layout constants, partly derived from the screen size.
 */

interface LayoutMetricsB {

    /**
     * Values from init methods are not compile-time constants, so they are read at run time. The
     * expressions below run once, at interface initialization, and keep whatever values Config and
     * Engine hold at that moment.
     */
    public final static int panelWidth = initPanelWidth();

    public final static int panelB = initPanelB();

    public final static int panelC = initPanelC();

    /**
     * Divides Engine.scale(3000) by 1000 with truncation.
     */
    public final static int panelD = Engine.scale(3000) / 1000;

    public final static int panelE = initPanelE();

    /**
     * Centers a column of 25-unit rows within 364, so 4 items give (364 - 100) >> 1 = 132. From 15
     * items on the result turns negative, with 15 giving -6 after the arithmetic shift.
     * Config.menuItems must be non-null when this interface initializes.
     */
    public final static int panelF = (364 - Config.menuItems.length * 25) >> 1;

    public final static int panelG2 = initPanelG2();

    public final static int panelH = initPanelH();

    public final static int panelI = initPanelI();

    public final static int panelJ = initPanelJ();

    public final static int panelK = initPanelK();

    public final static int panelL = initPanelL();

    public final static int panelM = initPanelM();

    /**
     * Centers contentHeight on 152, so a height of 100 gives 102. Odd heights lose half a unit to
     * integer division.
     */
    public final static int panelN = 152 - Config.contentHeight / 2;

    public final static int panelO = initPanelO();

    public final static int panelP = initPanelP();

    public final static int panelQ = initPanelQ();

    public final static int panelR = initPanelR();

    public final static int panelS = initPanelS();

    public final static int panelT = initPanelT();

    public final static int panelU = initPanelU();

    /**
     * Evaluates to 227, ten less than panelT.
     */
    public final static int panelV = panelT - 10;

    public final static int panelW = initPanelW();

    public final static int panelX = initPanelX();

    public final static int panelY = initPanelY();

    public final static int panelZ = initPanelZ();

    public final static int panelUpperA = initPanelUpperA();

    public final static int panelUpperB = initPanelUpperB();

    public final static int panelUpperC = initPanelUpperC();

    public final static int panelUpperD = initPanelUpperD();

    /**
     * Evaluates to 283, nine past panelUpperC.
     */
    public final static int panelUpperE = panelUpperC + 9;

    static int initPanelWidth() {
        return 284;
    }

    static int initPanelB() {
        return 306;
    }

    static int initPanelC() {
        return 304;
    }

    static int initPanelE() {
        return 120;
    }

    static int initPanelG2() {
        return 120;
    }

    static int initPanelH() {
        return 120;
    }

    static int initPanelI() {
        return 172;
    }

    static int initPanelJ() {
        return 92;
    }

    static int initPanelK() {
        return 286;
    }

    static int initPanelL() {
        return 16;
    }

    static int initPanelM() {
        return 244;
    }

    static int initPanelO() {
        return 225;
    }

    static int initPanelP() {
        return 218;
    }

    static int initPanelQ() {
        return 220;
    }

    static int initPanelR() {
        return 152;
    }

    static int initPanelS() {
        return 210;
    }

    /**
     * Serves as the base for panelV.
     */
    static int initPanelT() {
        return 237;
    }

    static int initPanelU() {
        return 120;
    }

    static int initPanelW() {
        return 236;
    }

    static int initPanelX() {
        return 24;
    }

    static int initPanelY() {
        return 215;
    }

    static int initPanelZ() {
        return 120;
    }

    static int initPanelUpperA() {
        return 240;
    }

    static int initPanelUpperB() {
        return 230;
    }

    /**
     * Serves as the base for panelUpperE.
     */
    static int initPanelUpperC() {
        return 274;
    }

    static int initPanelUpperD() {
        return 274;
    }
}
