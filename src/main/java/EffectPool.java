/*
 * Keeps a fixed pool of ten short 24-pixel animated effects placed at map pixel positions. spawn
 * fills the first free slot, ageEffects advances every live slot once per call and frees it at age
 * 8, and drawEffects paints live slots relative to the map scroll. clearEffects must run before
 * first use, because the arrays start zeroed and each slot would count as holding sprite 0;
 * setImages must run before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class EffectPool {
   private static Image[] images;
   // 65535 marks a free slot
   private static int[] spriteIds = new int[10];
   private static int[] ages = new int[10];
   private static int[] xs = new int[10];
   private static int[] ys = new int[10];

   static void clearEffects() {
      for(int n = 0; n < 10; ++n) {
         spriteIds[n] = 65535;
      }

   }

   static void setImages(Image[] newImages) {
      images = newImages;
   }

   static void releaseImages() {
      images = null;
   }

   /**
    * Takes the lowest free slot; when all ten are busy the effect is silently dropped.
    */
   static void spawn(int spriteId, int x, int y) {
      for(int n = 0; n < 10; ++n) {
         if (65535 == spriteIds[n]) {
            spriteIds[n] = spriteId;
            ages[n] = 0;
            xs[n] = x;
            ys[n] = y;
            return;
         }
      }

   }

   static void ageEffects() {
      for(int n = 0; n < 10; ++n) {
         if (65535 != spriteIds[n]) {
            ++ages[n];
            if (8 == ages[n]) {
               spriteIds[n] = 65535;
            }
         }
      }

   }

   static void drawEffects(Graphics graphics, GameWorld game, TileMap map) {
      int offsetX = map.getScrollX() + 12;
      int offsetY = map.getScrollY() + 12;
      graphics.setClip(0, 0, 168, 168);

      for(int n = 0; n < 10; ++n) {
         if (65535 != spriteIds[n]) {
            // Each frame lasts two ticks, so ages 0..7 map to frames 0..3 along the image strip.
            int frame = ages[n] >> 1;
            game.drawFrame(graphics, images[spriteIds[n]], 24 * frame, 0, 24, 24, xs[n] - offsetX, ys[n] - offsetY);
         }
      }

   }
}
