// 尺寸常量
interface SizeConstants {
    public final static int bigWidth = 359;
    /**
     * Screen.size is read when this interface initializes; one quarter of half the size, so 1024
     * gives 512 / 4 = 128.
     */
    public final static int narrowWidth = (Screen.size >> 1) / 4;
    /**
     * Half of half the size plus narrowWidth, three eighths in all: 1024 gives 256 + 128 = 384.
     */
    public final static int wideWidth = (Screen.size >> 1) / 2 + narrowWidth;
    /**
     * Shifting right and then left clears the lowest bit, rounding Screen.size down to even: 1023
     * becomes 1022.
     */
    public final static int doubleHalf = (Screen.size >> 1) << 1;
    public final static int standardWidth = 200;
    public final static int smallPadding = 7;
    public final static int mediumPadding = 22;
    public final static int standardHeight = 200;
    /**
     * Sum of 1/2, 1/16, 1/32 and 1/512 of the size, each truncated separately: 1024 gives 512 + 64
     * + 32 + 2 = 610.
     */
    public final static int tallHeight = (Screen.size >> 1) + (Screen.size >> 4) + (Screen.size >> 5) + (Screen.size >> 9);
    /**
     * Size minus its 1/16 and 1/128 parts: 1024 gives 1024 - 64 - 8 = 952.
     */
    public final static int shortHeight = Screen.size - (Screen.size >> 4) - (Screen.size >> 7);
    public final static int captionWidth = 184;
    public final static int captionHeight = 186;
    public final static int bodyWidth = 385;
    public final static int bodyHeight = 398;
    /**
     * Evaluated through Screen.scale at initialization and then truncated by integer division, so
     * small scaled results become 0.
     */
    public final static int scaledSmall = Screen.scale(200) / 1000;
    public final static int frameWidth = 200;
    public final static int frameHeight = 200;
    public final static int headerWidth = 365;
    public final static int headerHeight = 365;
    public final static int contentWidth = 397;
    public final static int contentHeightTrim = 397 - 3;
    public final static int contentWidthCopy = contentWidth;
    public final static int contentHeightTrimCopy = contentHeightTrim;
    public final static int toolWidth = 200;
    public final static int toolHeight = 200;
    public final static int listWidth = 397;
    public final static int listHeight = 397;
    public final static int iconWidth = 200;
    public final static int labelWidth = 190;
    /**
     * Doubling by shift gives 400.
     */
    public final static int maxWidth = 200 << 1;
    public final static int maxHeight = 394;
    public final static int buttonWidth = 200;
    public final static int buttonHeight = 200;
    public final static int checkWidth = 200;
    public final static int checkHeight = 397;
    public final static int radioWidth = 200;
    public final static int radioHeight = 200;
    /**
     * checkHeight minus 55, giving 342.
     */
    public final static int checkHeightTrim = checkHeight - 45 - 10;
    public final static int sliderWidth = 200;
    /**
     * checkHeight minus 30, giving 367.
     */
    public final static int checkHeightShort = checkHeight - 30;
    public final static int sliderHeight = 396;
    public final static int spinWidth = 200;
    public final static int spinHeight = 200;
    /**
     * sliderHeight minus 8, giving 388.
     */
    public final static int sliderHeightTrim = sliderHeight - 8;
    public final static int tabWidth = 133;
    public final static int tabHeight = tabWidth;
    public final static int statusWidth = 380;
    public final static int statusHeight = 200;
    public final static int dockWidth = 200;
}
