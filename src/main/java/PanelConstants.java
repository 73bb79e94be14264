// 面板常量
interface PanelConstants {
    public final static int panelHeight = 168;
    public final static int titleWidth = 188;
    public final static int titleHeight = 188;
    /**
     * Screen.scale runs when this interface initializes, so the value is not a compile-time
     * constant; dividing by 1000 truncates toward zero.
     */
    public final static int scaledLarge = Screen.scale(3000) / 1000;
    public final static int footerWidth = 200;
    /**
     * Half the space left when each GameData entry takes 40 of 328 units: with 4 entries, (328 -
     * 160) >> 1 = 84, and more than 8 entries makes it negative.
     */
    public final static int leftInset = (328 - (GameData.entries.length * 40)) >> 1;
    public final static int footerHeight = 200;
    public final static int bodyWidth = 200;
    public final static int sideWidth = 94;
    public final static int sideHeight = 150;
    public final static int gap = 8;
    public final static int buttonGap = 128;
    public final static int logoWidth = 385;
    public final static int logoHeight = 200;
    public final static int viewWidth = 380;
    public final static int viewHeight = 94;
    public final static int rowWidth = 370;
    public final static int rowHeight = 397;
    public final static int rowGap = 200;
    public final static int colWidth = 398;
    public final static int colGap = 40;
    public final static int colHeight = 390;
    public final static int cellWidth = 200;
    public final static int cellHeight = 400;
    /**
     * Integer division drops the odd half of entrySize: with entrySize 21, this gives 94 - 10 =
     * 84.
     */
    public final static int sideOffset = 94 - (GameData.entrySize / 2);
    public final static int miniWidth = 80;
    public final static int miniHeight = 118;
    public final static int miniHeightPad = miniHeight + 13;
    /**
     * rowHeight minus 10, giving 387.
     */
    public final static int rowHeightTrim = rowHeight - 10;
    /**
     * miniHeight plus 45, giving 163.
     */
    public final static int miniHeightExt = miniHeight + 45;
}
