import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An indexed picture cut into frames, drawn with one of its palettes; a font is a sprite whose
 * frames are glyphs.
 *
 * Chunk layout (numbers unsigned, two-byte numbers little-endian):
 *   u8 palette count, then for each palette: u8 colour count and that many colours as R, G, B
 *      (colour 0 is transparent)
 *   u16 width, u16 height, then width * height palette indexes, row by row
 *   u16 frame count, then for each frame: u16 x, u16 y, u8 width, u8 height and the signed bytes
 *      dx, dy: the frame drawn at (x, y) covers (x + dx, y + dy)
 *   u8 font flag; for a font: u8 line height, u8 line gap, then 256 bytes, the frame of each
 *      byte value (255: none, drawn as a space). A glyph advances by its width less one, so
 *      that neighbouring glyphs share the column of their outlines.
 *
 * Text is bytes that end at the array's end or at byte 125; byte 10 breaks the line.
 */
final class Sprite {
   byte[] fontInfo;
   private int[][] palettes;
   private Image[] images;
   private byte[] pixels;
   private int width;
   private int height;
   private int[] frames;
   private byte[] glyphs;
   private int palette;
   private int spaceWidth = 3;

   void load(byte[] chunk, int offset) {
      int pos = offset;
      palettes = new int[chunk[pos++] & 0xff][];
      for (int p = 0; p < palettes.length; ++p) {
         palettes[p] = new int[chunk[pos++] & 0xff];
         for (int c = 0; c < palettes[p].length; ++c, pos += 3) {
            palettes[p][c] = c == 0 ? 0 : 0xff000000 | (chunk[pos] & 0xff) << 16 | (chunk[pos + 1] & 0xff) << 8 | chunk[pos + 2] & 0xff;
         }
      }

      width = (chunk[pos] & 0xff) | (chunk[pos + 1] & 0xff) << 8;
      height = (chunk[pos + 2] & 0xff) | (chunk[pos + 3] & 0xff) << 8;
      pos += 4;
      pixels = new byte[width * height];
      System.arraycopy(chunk, pos, pixels, 0, pixels.length);
      pos += pixels.length;
      frames = new int[((chunk[pos] & 0xff) | (chunk[pos + 1] & 0xff) << 8) * 6];
      pos += 2;
      for (int i = 0; i < frames.length; i += 6, pos += 8) {
         frames[i] = (chunk[pos] & 0xff) | (chunk[pos + 1] & 0xff) << 8;
         frames[i + 1] = (chunk[pos + 2] & 0xff) | (chunk[pos + 3] & 0xff) << 8;
         frames[i + 2] = chunk[pos + 4] & 0xff;
         frames[i + 3] = chunk[pos + 5] & 0xff;
         frames[i + 4] = chunk[pos + 6];
         frames[i + 5] = chunk[pos + 7];
      }

      images = new Image[palettes.length];
      if (chunk[pos++] == 1) {
         fontInfo = new byte[]{chunk[pos], chunk[pos + 1]};
         glyphs = new byte[256];
         System.arraycopy(chunk, pos + 2, glyphs, 0, 256);
      }
   }

   // Builds the image of palette p; the other arguments are the whole picture (0, -1, -1)
   void setRect(int p, int first, int last, int unused) {
      int[] rgb = new int[width * height];
      for (int i = 0; i < rgb.length; ++i) {
         rgb[i] = palettes[p][pixels[i] & 0xff];
      }

      images[p] = Image.createRGBImage(rgb, width, height, true);
   }

   // The advance of a byte that has no glyph, a space, in pixels
   void setFrame(int space) {
      spaceWidth = space;
   }

   // Building is over: the palette indexes are no longer needed
   void finish() {
      pixels = null;
   }

   void setPalette(int p) {
      palette = p;
   }

   int getFrameWidth(int f) {
      return frames[f * 6 + 2];
   }

   int getFrameHeight(int f) {
      return frames[f * 6 + 3];
   }

   void drawFrame(Graphics g, int f, int x, int y, int flags, int unusedA, int unusedB) {
      int i = f * 6;
      if (frames[i + 2] > 0 && frames[i + 3] > 0) {
         g.drawRegion(images[palette], frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x + frames[i + 4], y + frames[i + 5], 20);
      }
   }

   int getLineGap() {
      return fontInfo[1];
   }

   private int advance(int ch) {
      int f = glyphs[ch & 0xff] & 0xff;
      return f == 255 ? spaceWidth : frames[f * 6 + 2] - 1;
   }

   private static int end(byte[] text, int start) {
      int i = start;
      while (i < text.length && text[i] != 125) {
         ++i;
      }

      return i;
   }

   private int lineWidth(byte[] text, int start) {
      int w = 0;
      for (int i = start; i < text.length && text[i] != 125 && text[i] != 10; ++i) {
         w += advance(text[i]);
      }

      return w;
   }

   // The widest line from start
   int getTextWidth(byte[] text, int start) {
      int widest = 0;
      int last = end(text, start);
      for (int i = start; i <= last; ++i) {
         if (i == start || text[i - 1] == 10) {
            int w = lineWidth(text, i);
            widest = w > widest ? w : widest;
         }
      }

      return widest;
   }

   private int blockHeight(byte[] text) {
      int lines = 1;
      for (int i = end(text, 0) - 1; i >= 0; --i) {
         if (text[i] == 10) {
            ++lines;
         }
      }

      return lines * (fontInfo[0] & 0xff) + (lines - 1) * fontInfo[1];
   }

   // The top of the text block centred on y
   int getTextTop(byte[] text, int y) {
      return y - (blockHeight(text) >> 1);
   }

   void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= blockHeight(text);
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= blockHeight(text) >> 1;
      }

      int last = end(text, 0);
      int cx = 0;
      for (int i = 0; i < last; ++i) {
         if (i == 0 || text[i - 1] == 10) {
            cx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
               cx -= lineWidth(text, i);
            } else if ((anchor & Graphics.HCENTER) != 0) {
               cx -= lineWidth(text, i) >> 1;
            }
         }

         if (text[i] == 10) {
            y += (fontInfo[0] & 0xff) + fontInfo[1];
         } else {
            int f = glyphs[text[i] & 0xff] & 0xff;
            if (f != 255) {
               drawFrame(g, f, cx, y, 0, 0, 0);
            }

            cx += advance(text[i]);
         }
      }
   }
}
