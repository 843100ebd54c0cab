/*
 * Defines the app's palette as static int colours in 0xRRGGBB form, on top of the inherited Colors
 * class. It has three groups: named base colours, role names the screens use, and state and alert
 * colours. Each role or state field copies a base value once, when the class initialises. None of
 * the fields are final, so reassigning a base field later leaves the roles unchanged, and any role
 * can be reassigned on its own.
 */
package com.iw.mobile;

import graphics.Colors;

public class ColorPalette extends Colors {

	// Colours
	public static int colorBlue = 0x00008B;
	
	/**
	 * Each literal packs the red, green and blue bytes; for example 0x008B8B gives red 0x00, green
	 * 0x8B and blue 0x8B.
	 */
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

	public static int colorForestGreen = 0x228B22;
	public static int colorTeal = 0x008080;
	public static int colorSteelBlue = 0x4682B4;
	/**
	 * Holds the same value as colorBlue, so either name yields an identical colour.
	 */
	public static int colorDarkBlue = 0x00008B;
	public static int colorCoral = 0xFF7F50;
	public static int colorDarkViolet = 0x9400D3;
	public static int colorOrchid = 0xDA70D6;
	public static int colorPlum = 0xDDA0DD;
	public static int colorLightSalmon = 0xFFA07A;
	public static int colorMediumSeaGreen = 0x3CB371;
	public static int colorMediumAquamarine = 0x66CDAA;
	public static int colorLightSeaGreen = 0x20B2AA;
	public static int colorSeaGreen = 0x2E8B57;
	public static int colorLightGray = 0xD3D3D3;
	public static int colorGray = 0x808080;
	public static int colorWhite = 0xFFFFFF;
	public static int colorLightYellow = 0xFFFF99;

	// Roles: the screens name colours by what they are for.
	public static int forestGreen = colorForestGreen;
	/**
	 * Several roles share one base colour but each keeps its own copy, so changing the primary
	 * look means assigning PRIMARY, FOREGROUND and colorButton separately.
	 */
	public static int PRIMARY = colorForestGreen;
	public static int ACCENT = colorTeal;
	public static int SECONDARY = colorSteelBlue;
	public static int SURFACE = colorWhite;
	public static int ON_SURFACE = colorNavy;
	public static int BACKGROUND = colorWhite;
	public static int BACKGROUND_2 = colorLightGray;
	public static int FOREGROUND = colorForestGreen;
	public static int TEXT = colorTeal;
	public static int colorText = colorNavy;
	public static int colorLabel = colorNavy;
	public static int LABEL_TEXT = colorNavy;
	public static int colorCardText = colorSteelBlue;
	public static int colorButton = colorForestGreen;
	public static int colorAccent = colorTeal;
	public static int colorHighlight = colorLightYellow;
	public static int requiredForeground = colorDarkGreenAlt;
	public static int editableBackground = colorWhite;
	public static int PANEL_BACKGROUND = colorSteelBlue;
	public static int PANEL_FOREGROUND = colorTeal;
	public static int CARD_BACKGROUND = colorForestGreen;
	public static int CARD_FOREGROUND = colorWhite;
	public static int CELL_BACKGROUND = colorSteelBlue;
	public static int CELL_FOREGROUND = colorTeal;
	public static int ITEM_BACKGROUND = colorSteelBlue;
	public static int ITEM_FOREGROUND = colorTeal;
	public static int ROW_BACKGROUND = colorSteelBlue;
	public static int ROW_FOREGROUND = colorTeal;
	public static int ROW_TEXT = colorTeal;
	public static int ROW_COLOR = colorSteelBlue;
	/**
	 * colorRow and colorRowAlt use literals rather than base fields, so changing the base greys
	 * does not affect them.
	 */
	public static int colorRow = 0xF0F0F0;
	public static int colorRowAlt = 0xE0E0E0;
	public static int M3SEA = colorSeaGreen;

	// States and alerts.
	public static int DANGER = colorRed;
	/**
	 * DANGER, ALERT, HIGH_ALERT and colorAlert all copy colorRed, so they look the same unless one
	 * of them is reassigned.
	 */
	public static int ALERT = colorRed;
	public static int HIGH_ALERT = colorRed;
	public static int colorAlert = colorRed;
	public static int WARNING = colorOrange;
	public static int colorWarning = colorOrange;
	public static int MATERIAL_PENDING = colorOrange;
	/**
	 * LOSS takes colorDarkRed, a different value from the colorRed used by the alerts above.
	 */
	public static int LOSS = colorDarkRed;
	public static int INACTIVE = colorGray;
	public static int colorClosed = colorGray;
	/**
	 * Reuses colorDarkGreenAlt, the same green that requiredForeground holds.
	 */
	public static int colorNothingToCheck = colorDarkGreenAlt;

}
