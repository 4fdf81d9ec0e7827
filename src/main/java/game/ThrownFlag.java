/*
 * Spawns a flag just beside flagHolder, offset by its xScale, and marks it as thrown. The flag
 * flies up and to the left, then falls with 0.3 gravity per step while spinning, until it reaches
 * ground level, where it lands flat, stops and plays a sound.
 */
package game;

import audio.Audio;

import graphics.GFX;

import mechanics.Entity;

public class ThrownFlag extends Entity {
    public ThrownFlag() {
        super(Pinkie.flagHolder.pos.clone().add(
                12 + 4 * Pinkie.flagHolder.xScale, -17, 0));
        Pinkie.flagHolder.thrownFlag = true;
        tex = GFX.tex("Flag");
        speed.set(-2, -4, 0);
        image = 2;
        imageSpeed = 0;
        orientation = 4;
    }
    
    @Override
    public void step() {
        super.step();
        if (pos.y() < PataController.GND_Y) {
            speed.p[1] += 0.3;
            angle += 0.2;
        } else if (xScale == 1) {
            xScale = 0.25f;
            angle = (float) Math.PI / 2;
            pos.y(PataController.GND_Y);
            speed.set(0, 0, 0);
            Audio.get("clop").play();
        }
    }
}
