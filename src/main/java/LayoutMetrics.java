/**
 * Supplies layout sizes and offsets as interface constants, each either returned by a small
 * default method or derived by arithmetic from earlier constants or from values on Metrics and
 * Density. The constants are assigned once, in textual order, when the interface is initialized.
 * Every derived field therefore sees the final values of the fields above it. Changing a default
 * method's return value also shifts every constant computed from it.
 */
interface LayoutMetrics {
	static int sizeAa = defaultSizeAa();
	static int sizeBb = defaultSizeBb();
	/**
	 * With the defaults this is 131 + 21 + 5 = 157. sizeAa must stay declared above this line,
	 * because reading it by simple name before its declaration would not compile.
	 */
	static int offsetC = sizeAa + 21 + 5;
	/**
	 * 190 - 24 = 166. offsetF below gives 190 - 44 = 146 and offsetH gives 190 - 20 = 170.
	 */
	static int offsetD = sizeBb - 24;

	static int offsetE = sizeAa + 7;
	static int offsetF = sizeBb - 44;

	static int defaultSizeAa () {
		return 131;
	}

	static int defaultSizeBb () {
		return 190;
	}

	static int sizeG = defaultSizeG();
	static int offsetH = sizeBb - 20;

	static int defaultSizeG () {
		return 135;
	}

	/**
	 * Halves baseSize with a shift, then divides by 4 with truncation. A baseSize of 100 gives 50
	 * / 4 = 12, and halfJ then becomes 25 + 12 = 37.
	 */
	static int quarterI = (Metrics.baseSize >> 1) / 4;
	static int halfJ = (Metrics.baseSize >> 1) / 2 + quarterI;
	/**
	 * Shifting right and then left clears the lowest bit, which rounds baseSize down to an even
	 * number: 101 becomes 100.
	 */
	static int evenK = Metrics.baseSize >> 1 << 1;

	static int sizeL = defaultSizeL();
	static int sizeM = defaultSizeM();
	static int sizeN = defaultSizeN();
	/**
	 * Adds 1/2, 1/16, 1/32 and 1/512 of baseSize, with each part floored separately. A baseSize of
	 * 1024 gives 512 + 64 + 32 + 2 = 610.
	 */
	static int sumO = (Metrics.baseSize >> 1) + (Metrics.baseSize >> 4) + (Metrics.baseSize >> 5) + (Metrics.baseSize >> 9);
	/**
	 * Subtracts 1/16 and 1/128 of baseSize, each floored. A baseSize of 1024 gives 1024 - 64 - 8 =
	 * 952.
	 */
	static int remainderP = Metrics.baseSize - (Metrics.baseSize >> 4) - (Metrics.baseSize >> 7);

	static int defaultSizeL () {
		return 88;
	}

	static int defaultSizeM () {
		return 79;
	}

	static int defaultSizeN () {
		return 88;
	}

	static int sizeQ = defaultSizeQ();
	static int sizeR = defaultSizeR();
	static int sizeS = defaultSizeS();
	static int sizeT = defaultSizeT();

	static int defaultSizeQ () {
		return 78;
	}

	static int defaultSizeR () {
		return 155;
	}

	static int defaultSizeS () {
		return 203;
	}

	static int defaultSizeT () {
		return 161;
	}

	/**
	 * scaledU and scaledV use the identical expression, so they hold equal values.
	 */
	static int scaledU = Metrics.scale(69 * Density.density);
	static int scaledV = Metrics.scale(69 * Density.density);
	/**
	 * For non-negative values the shift floors the half, so an odd value such as 69 halves to 34.
	 */
	static int halfW = scaledU >> 1;
	static int halfX = scaledV >> 1;

	static int sizeY = defaultSizeY();

	static int defaultSizeY () {
		return 170;
	}

	/**
	 * Integer division truncates toward zero, so any ratio result from 0 to 999 yields 0 here.
	 */
	static int scaledZ = Metrics.ratio(200) / 1000;

	static int sizeA = defaultSizeA();

	static int defaultSizeA () {
		return 88;
	}

	static int sizeB = defaultSizeB();

	static int defaultSizeB () {
		return 88;
	}

	static int sizeCc = defaultSizeCc();

	static int defaultSizeCc () {
		return 146;
	}

	static int sizeDd = defaultSizeDd();

	static int defaultSizeDd () {
		return 146;
	}

	static int widthE = defaultWidthE();

	static int defaultWidthE () {
		return 173;
	}

	static int widthF = defaultWidthF();

	static int defaultWidthF () {
		// Derived from defaultWidthE rather than written as a literal, so it always stays 3 below
		// it: 173 - 3 = 170.
		return defaultWidthE() - 3;
	}

	/**
	 * Equal to widthE (173), and widthH equals widthF (170).
	 */
	static int widthG = widthE;
	static int widthH = widthF;

	static int sizeI = defaultSizeI();

	static int defaultSizeI () {
		return 88;
	}

	static int sizeJ = defaultSizeJ();

	static int defaultSizeJ () {
		return 88;
	}

	static int sizeK = defaultSizeK();

	static int defaultSizeK () {
		return 173;
	}

	static int sizeL2 = defaultSizeL2();

	static int defaultSizeL2 () {
		return 173;
	}

	static int sizeM2 = defaultSizeM2();

	static int defaultSizeM2 () {
		return 88;
	}

	/**
	 * Equals halfW + 5, because scaledU >> 1 is the same expression halfW uses.
	 */
	static int paddedN = (scaledU >> 1) + 5;
	/**
	 * Amounts to scaledV + 6.
	 */
	static int paddedO = 4 + scaledV + 2;

	static int sizeP = defaultSizeP();

	static int defaultSizeP () {
		return 88;
	}

	static int sizeQ2 = defaultSizeQ2();

	static int defaultSizeQ2 () {
		return 176;
	}

	static int sizeR2 = defaultSizeR2();

	static int defaultSizeR2 () {
		return 170;
	}

	static int sizeS2 = defaultSizeS2();

	static int defaultSizeS2 () {
		return 88;
	}

	static int sizeT2 = defaultSizeT2();

	static int defaultSizeT2 () {
		return 88;
	}

	static int sizeU = defaultSizeU();

	static int defaultSizeU () {
		return 88;
	}

	static int sizeV = defaultSizeV();

	static int defaultSizeV () {
		return 92;
	}

	static int sizeW = defaultSizeW();

	static int defaultSizeW () {
		return 203;
	}

	static int widthX = defaultWidthX();

	static int defaultWidthX () {
		return 176;
	}

	static int sizeY2 = defaultSizeY2();

	static int defaultSizeY2 () {
		return 88;
	}

	static int sizeZ = defaultSizeZ();

	static int defaultSizeZ () {
		return 88;
	}

	/**
	 * 176 - 25 = 151. offsetAc below gives 176 - 30 = 146.
	 */
	static int offsetAa = widthX - 25;

	static int sizeAb = defaultSizeAb();

	static int defaultSizeAb () {
		return 88;
	}

	static int offsetAc = widthX - 30;

	static int heightAd = defaultHeightAd();

	static int defaultHeightAd () {
		return 172;
	}

	static int sizeAe = defaultSizeAe();

	static int defaultSizeAe () {
		return 88;
	}

	static int sizeAf = defaultSizeAf();

	static int defaultSizeAf () {
		return 88;
	}

	/**
	 * Takes heightAd's value, 172.
	 */
	static int heightAg = heightAd;

	static int sizeAh = defaultSizeAh();

	static int defaultSizeAh () {
		return 150;
	}

	static int sizeAi = defaultSizeAi();

	static int defaultSizeAi () {
		return 150;
	}

	static int sizeAj = defaultSizeAj();

	static int defaultSizeAj () {
		return 156;
	}

	static int sizeAk = defaultSizeAk();

	static int defaultSizeAk () {
		return 88;
	}

	static int sizeAl = defaultSizeAl();

	static int defaultSizeAl () {
		return 88;
	}
}
