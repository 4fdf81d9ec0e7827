/*
 * Camera entity that keeps the visible area in static fields. step follows flagHolder
 * horizontally, stops at the goal and eases the view size toward 320 by 240 times targetScale.
 * render clears the screen, sets an orthographic projection from these fields and draws a sky
 * gradient, then three parallax layers.
 */
package game;

import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class View extends Entity {
    static double x, y, width, height, targetScale;
    int skyTimer;
    
    public View(final V3D pos) {
        super(pos);
        skyTimer = 0;
        setDepth(Integer.MAX_VALUE);
        x = pos.x();
        y = pos.y();
        width = 320;
        height = 240;
        targetScale = 1;
        GFX.gl.glEnable(GL2.GL_BLEND);
        BlendMode.NORMAL.set();
    }
    
    @Override
    public void step() {
        skyTimer++;
        // 307200 is a multiple of both layer periods (153600 = 480 × 320 for the halved Skies1
        // drift, 640 × 480 for Skies2), so the reset causes no visible jump.
        if (skyTimer >= 307200) skyTimer = 0;
        // The left edge sits 160 left of flagHolder, less an eighth of any extra width: a width of
        // 400 gives holder x minus 170.
        x = Pinkie.flagHolder.pos.x() - 160 - (width - 320) / 8;
        // The right edge never goes past goalX + 160.
        x = Math.min(x, PataController.goalX - width + 160);
        // Three quarters of any extra height is added above, so a zoomed-out view grows mostly
        // upward.
        y = -(height - 240) * 3 / 4 - (Intro.introductionRunning ? Intro.yMinus : 0);
        if (width < 320 * targetScale) width += 2;
        if (width > 320 * targetScale) width -= 2;
        if (height < 240 * targetScale) height += 2;
        if (height > 240 * targetScale) height -= 2;
        // The size moves by 2 and then eases 1/16 of the way: width 320 aiming at 480 becomes 322,
        // then (322·15 + 480)/16 = 331.875.
        width = (width * 15 + 320 * targetScale) / 16;
        height = (height * 15 + 240 * targetScale) / 16;
    }
    
    @Override
    public void render() {
        final GL2 gl = GFX.gl;
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        // Top and bottom are swapped, so y grows downward on screen.
        gl.glOrtho(x, x + width, y + height, y, -6400, 6400);
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        {
            gl.glColor3f(0.75f, 0.88f, 1f);
            gl.glVertex2d(x, -960);
            gl.glVertex2d(x + width, -960);
            gl.glVertex2d(x, -240);
            gl.glVertex2d(x + width, -240);
            gl.glColor3f(0.4f, 0.6f, 0.9f);
            gl.glVertex2d(x, PataController.GND_Y);
            gl.glVertex2d(x + width, PataController.GND_Y);
        }
        gl.glEnd();
        gl.glColor4f(1f, 1f, 1f, 0.5f);
        // This layer moves at 0.75 of the camera speed and drifts left over time. The loop starts
        // it within one 320 tile of the left edge, and four copies fill the width.
        int skyX = (int) (x * 0.75) - skyTimer / 2;
        while (skyX < x - 320) skyX += 320;
        GFX.drawTexture(GFX.tex("Skies1"), 0, skyX, -72, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("Skies1"), 0, skyX + 320, -72, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("Skies1"), 0, skyX + 640, -72, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("Skies1"), 0, skyX + 960, -72, 0, 3, 1, 1, 0);
        gl.glColor4f(1f, 1f, 1f, 0.75f);
        skyX = (int) (x * 0.9) - skyTimer;
        while (skyX < x - 480) skyX += 480;
        GFX.drawTexture(GFX.tex("Skies2"), 0, skyX, -152, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("Skies2"), 0, skyX + 480, -152, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("Skies2"), 0, skyX + 960, -152, 0, 3, 1, 1, 0);
        gl.glColor4f(1f, 1f, 1f, 1f);
        skyX = (int) (x * 0.5);
        while (skyX < x - 1024) skyX += 1024;
        GFX.drawTexture(GFX.tex("mountain"), 0, skyX, 16, 0, 3, 1, 1, 0);
        GFX.drawTexture(GFX.tex("mountain"), 0, skyX + 1024, 16, 0, 3, 1, 1, 0);
    }
}
