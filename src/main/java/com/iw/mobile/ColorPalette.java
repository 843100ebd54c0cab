package com.iw.mobile;

import graphics.Colors;

/**
 * Values are 24-bit RGB with no alpha byte; for example, 0x085794 is red 0x08, green 0x57, blue
 * 0x94. The fields are public and non-final, so any caller can reassign them.
 */
public class ColorPalette extends Colors {

	// Colours
	public static int colorBlue = 0x00008B;
	
	public static int colorDarkCyan = 0x008B8B;
	public static int colorMediumBlue = 0x085794;
	public static int colorLightSteelBlue = 0xB0C4DE;
	public static int colorNavy = 0x06406D;

	public static int colorDarkGreen = 0x32670E;
	public static int colorMediumGreen = 0x74BD43;
	public static int colorDarkGreenAlt = 0x006400;
	public static int colorLimeGreen = 0x009900;
	public static int colorBrightGreen = 0x00B300;
	public static int colorLightSkyBlue = 0x87CEFA;
	public static int colorSkyBlue = 0x87CEEB;

	public static int colorPink = 0xFFC0CB;
	public static int colorPaleBlue = 0xCCDFE7;
	public static int colorMediumPurple = 0x8E7CC3;
	public static int colorBrown = 0x8C4D46;
	public static int colorPaleGreen = 0xDAFCD3;
	public static int colorDarkRed = 0xC90909;
	public static int colorDarkOrange = 0xFF8C00;
	public static int colorOrange = 0xFFA500;
	public static int colorRed = 0xFF0000;
	public static int colorGold = 0xFFD700;
	public static int colorDarkGoldenrod = 0xB68A1E;

}
