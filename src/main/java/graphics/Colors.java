/*
 * Holds colours as packed ARGB ints and converts between that form and separate channels. The
 * private Color class builds each value by masking its channels to 0 to 255 and packing them. Its
 * constants seed the public int fields, and later fields copy those values under more names. The
 * static helpers build a temporary Color on each call, either to pack channels into an int or to
 * unpack one channel from an int.
 */
package graphics;

public class Colors
{
    public static int lightGray = Color.silver.argb;
    public static int blue      = Color.blue2.argb;
    public static int black     = Color.black.argb;
    public static int white     = Color.white.argb;
    public static int cyan      = Color.cyan.argb;
    public static int green     = Color.green2.argb;
    public static int yellow    = Color.yellow.argb;
    public static int magenta   = Color.magenta.argb;
    public static int gray      = Color.gray.argb;

    /**
     * The same colours under the one-letter names that part of the code reads, in the order of the
     * fields above (a is lightGray, b blue, c black, d white, e cyan, f green, g yellow, h magenta,
     * i gray).
     */
    public static int a = lightGray;
    /**
     * Like every alias here, this copies the value once at class initialisation; the fields are
     * not final, so a later assignment to blue leaves b unchanged.
     */
    public static int b = blue;
    public static int c = black;
    public static int d = white;
    public static int e = cyan;
    public static int f = green;
    public static int g = yellow;
    public static int h = magenta;
    public static int i = gray;

    /** Other names the screens use for the plain colours above. */
    public static int LT_GRAY = lightGray;
    public static int WHITE = white;
    public static int NEUTRAL = lightGray;
    public static int BASE = lightGray;
    public static int LIGHT = lightGray;
    public static int BACKGROUND = lightGray;
    public static int ACCENT = lightGray;
    public static int HIGHLIGHT = lightGray;
    public static int lineColor = lightGray;
    public static int headerGray = lightGray;
    public static int primary = lightGray;
    public static int SURFACE = white;
    public static int backgroundColor = white;
    public static int onPrimary = white;
    public static int ON_ACCENT = white;
    public static int labelColor = blue;
    public static int titleColor = blue;
    public static int LABEL = blue;
    public static int secondary = gray;
    /**
     * graphite and the two alert colours below take their own Color constants rather than copying
     * a field above.
     */
    public static int graphite = Color.darkGray.argb;

    /** Alert colours: a value below its minimum, and a check with both kinds of item pending. */
    public static int LOW_ALERT = Color.orange.argb;
    public static int BOTH_PENDING = Color.red2.argb;

    /**
     * Decoding goes through the Color constructor, so an input whose top byte is 0 reports alpha
     * 255, not 0.
     */
    public static int getAlpha(int argb)
    {
        return new Color(argb).alpha;
    }

    /**
     * Each channel keeps only its low 8 bits, so argb(255, 300, 0, 0) stores red as 300 & 0xFF =
     * 44.
     */
    public static int argb(int alpha, int red, int green, int blue)
    {
        return new Color(alpha, red, green, blue).argb;
    }

    public static int getBlue(int argb)
    {
        return new Color(argb).blue;
    }

    public static int getGreen(int argb)
    {
        return new Color(argb).green;
    }

    public static int getRed(int argb)
    {
        return new Color(argb).red;
    }

    /**
     * Alpha is fixed at 255, so rgb(192, 192, 192) returns the same value as Colors.lightGray.
     */
    public static int rgb(int red, int green, int blue)
    {
        return new Color(red, green, blue).argb;
    }

      private static class Color implements Cloneable
      {
          public Color(int red, int green, int blue)
          {
              this(255, red, green, blue);
          }

          public Color(int alpha, int red, int green, int blue)
          {
              // Masking keeps every channel within 0 to 255, so the shifts in packArgb cannot
              // spill into a neighbouring byte.
              this.alpha = alpha & 0x000000FF;
              this.red = red & 0x000000FF;
              this.green = green & 0x000000FF;
              this.blue = blue & 0x000000FF;
              this.argb = packArgb(this);
          }

          public Color(int argb)
          {
              // The unsigned shift avoids sign extension, since any value with its top bit set is
              // a negative int.
              int alpha = (argb >>> 24) & 0x000000FF;
              if (alpha == 0) // Just convert it to max opacity...
              {
                  // So 0x00FF0000 becomes the opaque red 0xFFFF0000; a fully transparent colour
                  // cannot come out of this constructor.
                  this.alpha = 255;
              }
              else
              {
                  this.alpha = alpha;
              }

              this.red = ( (argb >>> 16) & 0x000000FF);
              this.green = ( (argb >>> 8) & 0x000000FF);
              this.blue = (argb & 0x000000FF);

              // Repacking from the fields, rather than keeping the input, makes argb carry the
              // adjusted alpha.
              this.argb = packArgb(this);

          }

          @Override
          public boolean equals(Object o)
          {
              if (this == o)
              {
                  return true;
              }
              if (o == null)
              {
                  return false;
              }

              if (o instanceof Color)
              {
                  // Equality reduces to comparing the packed argb values that hashCode returns, so
                  // two colours with the same four channels are equal.
                  int hc = this.hashCode();
                  int oc = o.hashCode();
                  if (hc != oc)
                  {
                      return false;
                  }

                  return true;
              }
              return false;
          }

          @Override
          public int hashCode()
          {
              return argb;
          }

          @Override
          public String toString()
          {
              return "{Red:" + red + " Green:" + green + " Blue:" + blue + " Alpha:" + alpha +
                  "}";
          }

          @Override
          public Color clone()
          {
              // Cloning is refused outright: every call throws RuntimeException.
              throw new RuntimeException();
          }

          /**
           * Packs the channels into one ARGB value.
           */
          private static final int packArgb(Color color)
          {
              int result = 0;
              // As a worked value, silver has alpha 255 and channels of 192, giving 0xFFC0C0C0,
              // which is a negative int because its top bit is set.
              result |= color.alpha << 24;
              result |= color.red << 16;
              result |= color.green << 8;
              result |= color.blue & 0xFF;
              return result;
          }

          public final int alpha;
          public final int red;
          public final int green;
          public final int blue;
          public final int argb;

        /**
         * All of these constants are created with alpha 255 through the three-channel constructor.
         */
        public static final Color white = new Color(255, 255, 255);
        public static final Color silver = new Color(192, 192, 192);
        public static final Color gray = new Color(128, 128, 128);
        public static final Color darkGray = new Color(64, 64, 64);
        public static final Color black = new Color(0, 0, 0);

        public static final Color red2 = new Color(255, 0, 0);
        public static final Color pink = new Color(255, 175, 175);
        public static final Color orange = new Color(255, 200, 0);
        public static final Color yellow = new Color(255, 255, 0);
        public static final Color green2 = new Color(0, 255, 0);
        public static final Color magenta = new Color(255, 0, 255);
        public static final Color cyan = new Color(0, 255, 255);
        public static final Color blue2 = new Color(0, 0, 255);
      }
}
