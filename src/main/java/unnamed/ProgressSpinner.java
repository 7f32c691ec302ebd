/*
 * Paints a progress indicator: eight dots on a circle inside a white square with a black outline,
 * centred in the given area. level, read as a percentage, sets the size, and phase, also a
 * percentage, drives the animation. Dots before the one that phase points at are pure blue and
 * later ones are pale blue. The current dot darkens toward blue as phase advances through its
 * eighth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressSpinner extends Painter {
  public int phase = 0;

  public int level = 0;

  public synchronized void paint(int x, int y, int width, int height, Graphics aGraphics) {
    final int size;
    if (height < width) {
      size = height;
    } else {
      size = width;
    }

    // Level 100 gives 10, so the circle spans at most 10% of the smaller side; any level below 10
    // gives 0 and nothing is drawn.
    int percentageSize = 10 * level / 100;

    if (percentageSize <= 0) {
      return;
    }

    // Example: size 200 and level 100 give radius 10, imageSize 6, radiusExtra 6 and boxRadius 16.
    int radius = percentageSize * size / 100 / 2;
    // Works out to the middle of the area; x 0 and width 200 give 100.
    int centreX = x + width - 50 * width / 100;
    int centreY = y + height - 50 * height / 100;

    int imageSize = 3 * size / 100;
    int radiusExtra = imageSize * level / 100;
    int boxRadius = radius + radiusExtra;

    aGraphics.setColor(0xFFFFFF);
    aGraphics.fillRect(centreX - boxRadius, centreY - boxRadius, boxRadius * 2, boxRadius * 2);
    aGraphics.setColor(0x000000);
    aGraphics.drawRect(centreX - boxRadius, centreY - boxRadius, boxRadius * 2, boxRadius * 2);

    // 8 dots on a circle; 70710678 / 100000000 approximates sin(45 degrees)
    int angleX = 70710678;
    int angleY = 70710678;
    int radiusX = radius * angleX / 100000000;
    int radiusY = radius * angleY / 100000000;

    int minSize = radiusExtra;

    drawDot(0, centreX, centreY - radius, minSize, aGraphics);
    // Both offsets are about 0.707 times radius, which places the diagonal dots at 45 degrees.
    drawDot(1, centreX + radiusY, centreY - radiusX, minSize, aGraphics);
    drawDot(2, centreX + radius, centreY, minSize, aGraphics);
    drawDot(3, centreX + radiusX, centreY + radiusY, minSize, aGraphics);
    drawDot(4, centreX, centreY + radius, minSize, aGraphics);
    drawDot(5, centreX - radiusY, centreY + radiusX, minSize, aGraphics);
    drawDot(6, centreX - radius, centreY, minSize, aGraphics);
    drawDot(7, centreX - radiusX, centreY - radiusY, minSize, aGraphics);
  }

  private void drawDot(int num, int centreX, int centreY, int minSize, Graphics aGraphics) {
    if (minSize <= 0) {
      minSize = 1;
    }

    // Maps phase 0 to 99 onto dot index 0 to 7; phase 50 gives 4, so dots 0 to 3 are full blue.
    int animationPosition = phase * 8 / 100;

    int blue = 255;
    int green = 187;
    int red = green;

    if (num < animationPosition) {
      blue = 255;
      green = 0;
      red = green;
    } else if (num == animationPosition) {
      // Progress within the current dot: phase 55 gives 40, so red and green drop by 102, from 187
      // to 85.
      int currentPhase = (8 * phase) % 100;

      green = green - currentPhase * 255 / 100;
      red = red - currentPhase * 255 / 100;

      if (red < 0) {
        red = 0;
      }
      if (green < 0) {
        green = 0;
      }
    }

    // Centres the dot on the given point; minSize was raised to at least 1 above.
    int halfSize = minSize / 2;
    aGraphics.setStrokeStyle(Graphics.SOLID);
    aGraphics.setColor(red, green, blue);
    aGraphics.fillArc(centreX - halfSize, centreY - halfSize, minSize, minSize, 0, 360);
  }
}
