/*
 * A root entity that loads an optional bloom shader, records menu progress and spawns the Menu,
 * then measures frame rate and post-processes each drawn frame. Each step counts frames and, once
 * more than a second has passed, publishes the count to the static frameRate and updates badCount.
 * render works on the frame already in the back buffer, chosen by Main.bloom. Mode 2 copies the
 * frame into Scene.renderTexture and redraws it through the shader program. Mode 1 builds a
 * darkened, blurred copy in a screen quarter and adds it back over the whole frame.
 */
package game;

import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Root extends Entity {

	private int shaderprogram;
	
	private long lastResetTime;
	private int frameCount;
	static int frameRate;
	static int badCount;
	
	public Root(V3D pos) {
		super(pos);
		setDepth(Integer.MIN_VALUE);

		// The shader is built only in mode 2, which is also the only mode whose render uses
		// shaderprogram; otherwise the field stays 0.
		if(Main.bloom == 2) loadShader();
		Menu.readProgress();
		new Menu(pos.clone());
		
		lastResetTime = System.nanoTime();
		frameCount = 0;
		// -1 means no full second has been measured yet.
		frameRate = -1;
	}
	
	@Override
	public void step() {
		frameCount++;
		long now = System.nanoTime();
		// Once per second: store the frame count and track consecutive slow seconds
		if(now>lastResetTime+1000000000) {
			frameRate = frameCount;
			frameCount = 0;
			lastResetTime = now;
			// badCount is the number of consecutive measured seconds under 28 frames; one second
			// at 28 or more resets it, so readings of 25, 27, 30 give 1, 2, 0.
			if(frameRate<28) badCount++;else badCount = 0;
		}
	}
	
	/**
	 * Reads both GLSL files line by line, compiles each into its own shader object, and links and
	 * validates them into shaderprogram. An IOException is only printed, which can leave the
	 * program partly built.
	 */
	private void loadShader() {
		GL2 gl = GFX.gl;
		try {
			int v = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
			int f = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
			
			BufferedReader brv = new BufferedReader(new FileReader("res/shaders/bloomVertex.glsl"));
			String vsrc = "";
			String line;
			while((line = brv.readLine())!=null) {
				vsrc+=line+"\n";
			}
			brv.close();
			
			// The length passed matches the string exactly, because each line is stored with its
			// newline put back.
			gl.glShaderSource(v, 1, new String[]{vsrc}, new int[]{vsrc.length()}, 0);
			gl.glCompileShader(v);
			
			BufferedReader brf = new BufferedReader(new FileReader("res/shaders/bloomFragment.glsl"));
			String fsrc = "";
			while((line = brf.readLine())!=null) {
				fsrc+=line+"\n";
			}
			brf.close();
			
			gl.glShaderSource(f, 1, new String[]{fsrc}, new int[]{fsrc.length()}, 0);
			gl.glCompileShader(f);
			
			shaderprogram = gl.glCreateProgram();
			gl.glAttachShader(shaderprogram, v);
			gl.glAttachShader(shaderprogram, f);
			gl.glLinkProgram(shaderprogram);
			gl.glValidateProgram(shaderprogram);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		if(Main.bloom!=0) {
			gl.glColor3f(1,1,1);
			// Both matrices are reset and an orthographic projection with y pointing down is set,
			// so the rectangles below are in screen pixels from (0,0) at the top left.
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			GFX.glu.gluOrtho2D(0, Scene.width, Scene.height, 0);
			if(Main.bloom==2) {
				// The render texture can be larger than the screen, so tx and ty are the fractions
				// it covers: an 800 pixel wide screen in a 1024 wide texture gives tx = 0.78125.
				float tx = (float)Scene.width/Scene.renderTexture.getWidth();
				float ty = (float)Scene.height/Scene.renderTexture.getHeight();
				
				gl.glReadBuffer(GL2.GL_BACK);
				Scene.renderTexture.bind(gl);
				// Copies the finished frame from the back buffer into the lower left corner of the
				// bound texture.
				gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0,0, 0,0, Scene.width, Scene.height);
				Scene.renderTexture.enable(gl);
				gl.glUseProgram(shaderprogram);

				int h0 = gl.glGetUniformLocation(shaderprogram, "renderSampler");
				gl.glUniform1i(h0, 0);
				
				// Texture y runs from ty at the top to 0 at the bottom, flipping the copy upright
				// because the framebuffer is read bottom up while this projection has y down.
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0,ty,tx,0);
				
				BlendMode.NORMAL.set();
				Scene.renderTexture.disable(gl);
				gl.glUseProgram(0);
			} else if(Main.bloom==1) {
				gl.glReadBuffer(GL2.GL_BACK);
				Scene.renderTexture.bind(gl);
				gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0,0, 0,0, Scene.width, Scene.height);
				gl.glEnable(GL2.GL_TEXTURE_2D);
				float tx = (float)Scene.width/Scene.renderTexture.getWidth();
				float ty = (float)Scene.height/Scene.renderTexture.getHeight();
				
				
				// Draw a darkened half-size copy of the frame into the top-right quarter
				GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, 0,ty,tx,0);
				// After one normal draw, four more draws with multiply blending leave each channel
				// at its fifth power, so 0.5 becomes 0.03125 while 1.0 stays 1.0, keeping only
				// bright areas.
				BlendMode.MULTIPLY.set();
				for(int i = 0;i<4;i++) {
					GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, 0,ty,tx,0);
				}
				BlendMode.NORMAL.set();
				int blurs = 4;
				Scene.workTexture.bind(gl);
				Scene.workTexture.enable(gl);
				gl.glColor4f(1f,1f,1f,0.75f);
				float it = 2;
				// Blur the quarter by repeatedly redrawing it with growing offsets
				for(;blurs>0;blurs--) {
					for(float x = -0.5f;x<=0.5f;x+=1f) {
						for(float y = -0.5f;y<=0.5f;y+=1f) {
							// Each draw first copies the current quarter, with an 8 pixel margin,
							// into workTexture. It then redraws the quarter at 75% alpha, shifted
							// by plus or minus half of it. Because it doubles, the four passes
							// shift by 1, 2, 4 and 8 pixels, for 16 draws in all.
							gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0,0, Scene.width/2,Scene.height/2, Scene.width/2+8, Scene.height/2+8);
							GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, x*it/Scene.renderTexture.getWidth(),(Scene.height+y*it)/Scene.renderTexture.getHeight(),(Scene.width+x*it)/Scene.renderTexture.getWidth(),y*it/Scene.renderTexture.getHeight());
						}
					}
					
					it*=2;
				}
				gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0,0, Scene.width/2,Scene.height/2, Scene.width/2, Scene.height/2);
				BlendMode.NORMAL.set();
				gl.glColor4fv(GFX.WHITE,0);
				Scene.renderTexture.bind(gl);
				// The original frame is redrawn first, then workTexture is added over the whole
				// screen at half alpha, which brightens the areas that survived the darkening.
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0,ty,tx,0);
				BlendMode.ADD.set();
				gl.glColor4f(1,1,1,0.5f);
				Scene.workTexture.bind(gl);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0,ty,tx,0);
				BlendMode.NORMAL.set();
				Scene.workTexture.disable(gl);
			}
			gl.glColor3f(1,1,1);
		}
	}
}
