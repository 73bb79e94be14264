// 布局常量
interface LayoutConstants {
    /**
     * These are compile-time constants, so classes that read them must be recompiled when a value
     * changes.
     */
    public final static int firstWidth = 153;
    public final static int secondWidth = 315;
    public final static int thirdWidth = 153;
    public final static int fourthWidth = 200;
    public final static int fifthWidth = 188;
    public final static int sixthWidth = 200;
    public final static int labelWidth = 348;
    public final static int buttonWidth = 293;
    public final static int iconWidth = 185;
    public final static int textWidth = 343;
    public final static int listWidth = 349;
    public final static int panelWidth = 200;
    public final static int footerWidth = 158;
    /**
     * panelInset, panelGap and panelGapAlt all resolve to panelWidth, so changing panelWidth moves
     * all three together.
     */
    public final static int panelInset = panelWidth;
    /**
     * footerInset and footerGap both follow footerWidth.
     */
    public final static int footerInset = footerWidth;
    public final static int panelGap = panelInset;
    public final static int footerGap = footerInset;
    public final static int panelGapAlt = panelInset;
    /**
     * Derived from footerWidth through footerInset: 158 + 15 = 173.
     */
    public final static int footerHeight = footerInset + 15;
}
