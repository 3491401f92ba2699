/*
 * Animates a scene held in an int pixel array: a base image at half brightness, three scrolling
 * noise layers that form drifting fog, falling particles with fading tails, and bursts of
 * branching bright streams drawn into a heat buffer and shown through a palette whose brightness
 * rises and falls. init reads applet parameters and builds the buffers in a fixed order: light
 * arrays, then noise planes from the base pixels, then particles, then the image producer over
 * pixels. The run thread then steps the effects and asks for a repaint, either once per loop or,
 * during a burst, from inside stepHeat. paint pushes pixels to liveImage, scales it into
 * backBuffer, draws optional scrolling text and an animated overlay on top, and copies backBuffer
 * to the screen. Within a frame the fog writes every output pixel first and the particles blend
 * over that result, so the order of those calls matters.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class weather extends Applet implements Runnable
{
	/**
	 * Click target, resolved against the document base in init. When it is null, a click does
	 * nothing after the host check and the cursor stays the default arrow.
	 */
	URL linkUrl;
	boolean linkInTarget = false;
	boolean startedFlag = false;
	String frameTarget = decodeString("");
	/**
	 * Shown in the status bar while the pointer moves over or enters the applet.
	 */
	String statusText;
	Frame frame;
	/**
	 * Applet size rounded down to a whole multiple of scale. For example, a 301x200 applet at
	 * scale 3 gives a 100x66 buffer drawn at 300x198.
	 */
	int scaledWidth,scaledHeight;
	Lware popup;
	/**
	 * Set in init when the protocol or host matches fixed values, the host is empty, or the
	 * adjusted host matches an entry of the host-list parameter. While it is false and gate is 0,
	 * a click opens popup instead of following the link.
	 */
	boolean localHost=false;

	private Image aniImage;
	int aniX,aniY;
	/**
	 * aniFrameReady is raised by imageUpdate when aniImage delivers a frame and cleared by
	 * prepaniframe after waiting for it. animated is set when the MemoryImageSource runs in
	 * animated mode.
	 */
	boolean aniFrameReady=false,animated=false;
	/**
	 * Extra milliseconds waitsync sleeps after its minimum frame pacing.
	 */
	int frameDelay;
	long lastFrameTime;
	/**
	 * A collection is requested every gcInterval run-loop passes. The thread priority is clamped
	 * to Thread's range.
	 */
	int gcInterval,threadPriority;
	Toolkit t;
	/**
	 * frameCounter counts run-loop passes up to gcInterval. scale is the side of the square block
	 * each buffer pixel covers on screen, kept in 1..8 by init.
	 */
	int frameCounter,scale=1;
	int width,height;
	final String label=decodeString("");

	boolean aniStarted=false;
	int appletWidth,appletHeight;	
	int textX,textY,textWidth;
	int lineHeight,descent,loopIndex;
	String text;
	int scrollSpeed;	
	boolean hasText,shadow;	
	Color fgColor,shadowColor;	
	Font font;
	/**
	 * Wave settings for sideways scrolling: amplitude in pixels, degrees the wave moves per frame,
	 * and degrees of phase per column. wave_offset is the current phase index into the tables.
	 */
	int waveAmplitude,waveStep,waveFrequency,wave_offset;
	/**
	 * Per-column wave heights with appletWidth+360 entries, so any wave_offset in 0..360 plus a
	 * column index stays in range.
	 */
	int[] directionTable,directionTableUp;
	String[] lines;	
	/**
	 * scrollMode 0 moves one line sideways and 1 moves lines upward. Modes 2 and 3 show one line
	 * at a time with a growing or shrinking font. zoomCount is the number of font sizes built for
	 * those two modes.
	 */
	int scrollMode,zoomCount;
	Font[] zoomFonts;
	int zoomMin,zoomMax;
	private int triangleAmplitude;
	/**
	 * yDir is the baseline of unwaved sideways text, bouncing by yDirSpeed per frame. vertOffset
	 * and lineSpacing place the upward-scrolling lines.
	 */
	int yDir,yDirIndex,yDirSpeed,vertOffset,lineSpacing;
	int[] lineX;
	int xIndex,yIndex;
	float zoomCenterX,zoomCenterY;
	/**
	 * y_offset_up is the height of the scratch strip below the visible area that holds waved text.
	 * y_offset_down, one less, is the height copied back.
	 */
	int y_offset_up,y_offset_down;

	int pixelCount;
	/**
	 * Clamp range for noise values. renderFog indexes a 256-entry table with the average of three
	 * noise values, so the range must stay within 0..255.
	 */
	int minValue,maxValue;
	/**
	 * Random spread factor for the noise, equal to the parameter divided by 256. A parameter of
	 * 256 makes the random offset roughly symmetric around zero.
	 */
	double randomScale;
	double particleSpeedMax;
	/**
	 * 256 colours indexed by heat value. SetPalette rebuilds it on every burst step to brighten or
	 * darken the streams.
	 */
	int[] palette;
	/**
	 * Per-stream state held in 256-slot arrays. Only the first streamCount slots are live, and
	 * maxStreams caps how many are used.
	 */
	float[] streamX,streamY,streamDx,streamDy;
	int[] streamLife,prevX,prevY,streamSeed;
	/**
	 * One heat value per buffer pixel, kept in 0..255 so it can index palette.
	 */
	int[] heatBuffer;
	boolean lightEnabled = false;
	int bufWidth,bufHeight;
	int minX,minY,maxX,maxY;
	int maxStreams=128;	
	int colorIndex;
	float fadeLevel;
	int streamCount;
	/**
	 * Divisor applied to products of the form seed*(1..2). With seed 33797 those products fall in
	 * 33797..67593, so dividing by 65535 gives about 0.52..1.03.
	 */
	int randRange = 0xffff;
	AudioClip sound;
	int brightness = 1;
	int flickerRate = 1;
	float fadeLimitRow;
	/**
	 * The number of decay pulses in a burst is a random value modulo pulseMod, raised to at least
	 * pulseMin.
	 */
	int pulseMod,pulseMin;
	float streamSpeedMax,streamSpeedMin;
	int branchChance = 500;
	int seed = 33797;
	/**
	 * maxFade and minFade bound a burst's starting brightness. fadeLimit is a cell index derived
	 * from fadeLimitRow.
	 */
	float maxFade,minFade,fadeLimit;
	int minFrames,maxFrames;
	Thread thread;
	/**
	 * basePixels keeps the loaded image with alpha forced opaque. pixels is the frame handed to
	 * the image producer and is rewritten every frame.
	 */
	int[] basePixels;
	int[] pixels;
	MemoryImageSource memSource;
	/**
	 * Fallback producer used when MemoryImageSource cannot run animated. producefixed restarts it
	 * on every paint.
	 */
	anfy prod;
	Image liveImage;
	Image backBuffer;
	Graphics backGraphics;
	int mousex,mousey;
	String unusedText;
	/**
	 * Fog response to the pointer: 0 brightens the fog while the pointer is inside, 1 dims it
	 * while inside, and 2 keeps it fixed at half brightness.
	 */
	int mode;
	boolean mouseInside=false;
	/**
	 * Current fog brightness in 0..255, moved by 4 per frame in stepFog, so a full swing takes 64
	 * frames.
	 */
	int lightLevel;
	/**
	 * lightTable[i] is i/2. baseColors is lightTable rescaled by lightLevel and is the table
	 * renderFog reads, so its entries never exceed 127.
	 */
	int[] lightTable;
	int[] lightBase;
	int[] baseColors;
	/**
	 * Three buffer-sized noise fields, each resampled from its own 256x256 grid and scrolled at a
	 * different speed.
	 */
	int[] noisePlaneA,noisePlaneB,noisePlaneC;
	int[] noiseGrid;
	int roughness;
	int shiftSpeed;
	int shiftY,shiftX;
	/**
	 * Fog scroll offsets in sixteenths of a pixel. The Far pair moves at a third of the shift, the
	 * 2 pair at half, and the plain pair at the full shift.
	 */
	int offsetXFar,offsetYFar,offsetX2,offsetY2,offsetX,offsetY;
	Color bgColor;
	boolean fogEnabled = true;
	boolean particlesEnabled = true;
	int particleMode;
	int particleCount;
	int particleSpeedStep;
	boolean particleActive;
	int activeParticles;
	/**
	 * Per-particle column, height, fall speed, colour and whether it is drawn on the current fall.
	 */
	int[] particleX;
	float[] particleY;
	float[] particleSpeed;
	int[] particleColor;
	boolean[] particleVisible;
	/**
	 * particleAlpha weights a particle's own colour at its brightest pixels, and alphaInv weights
	 * the pixel underneath. alphaDim always ends equal to particleAlpha.
	 */
	int particleAlpha,alphaInv,alphaDim;
	/**
	 * When nonzero, init skips reading the scale, fog and particle parameters and the base image,
	 * and mouseDown skips the host check.
	 */
	public static int gate;
        /**
         * Releases the images and the back buffer's graphics, then asks for a collection.
         */
        public void destroy() { if(aniImage!=null) { aniImage.flush();aniImage=null; }
                if(liveImage!=null) { liveImage.flush();liveImage=null; }
                if(backBuffer!=null) { backBuffer.flush();backBuffer=null; }
                if(backGraphics!=null) { backGraphics.dispose();backGraphics=null; }
                System.gc(); }

	/**
	 * Parses s as hex RGB; for example, "ff8000" gives red 255, green 128 and blue 0. A null or
	 * unparsable string yields the default c.
	 */
	private Color parseColor(String s,Color c)
	{
		Color result;		
		if(s==null) result=c;
		else try	{ result=new Color(Integer.parseInt(s, 16)); }
		catch(NumberFormatException nfe)	
			{ result=c;	}
		return(result);
	}
	/**
	 * Repeats a status message every 500 ms and never returns. init calls it when the protocol
	 * parameter is missing or lacks the expected prefix, so initialisation stops there.
	 */
	private final void showStatusLoop()
	{ for(;;)	{ showStatus(decodeString("")); try	{ Thread.sleep(500); }
			catch(InterruptedException e) {}	}
	}
	/**
	 * Records the pointer position and sets mouseInside, which the fog and particle modes react
	 * to.
	 */
	public boolean mouseMove(Event evt,int x,int y) { showStatus(statusText);
					 mousex=x;mousey=y;mouseInside=true;return true; }

	/**
	 * The hand cursor is shown only when a link is set.
	 */
	public boolean mouseEnter(Event evt,int x,int y) { mouseInside=true;
					 if(linkUrl!=null)
						 frame.setCursor(Frame.HAND_CURSOR);
					 else
						 frame.setCursor(Frame.DEFAULT_CURSOR);
					 showStatus(statusText);return true; }	
	public boolean mouseExit(Event evt,int x,int y) { mouseInside=false;
					 showStatus("");return true; }
	/**
	 * When gate is 0 and the page is not from an accepted host, the click only brings popup to the
	 * front at 100,100. Otherwise, with a link set, it calls popup.dck and shows the link either
	 * in the frame named by a parameter or in the current page. Exceptions are swallowed and the
	 * click is always reported as handled.
	 */
	public final boolean mouseDown(Event evt,int x,int y)
	{
		if(weather.gate!=0) ;
		else if(localHost==false)
		{
			popup.show();
			try{ popup.move(100,100); } catch( Exception e ){}
			popup.toFront();
			popup.requestFocus();
			return true;
		}
		try{ if(linkUrl==null) return true;
			popup.dck();
			if(linkInTarget) {
				getAppletContext().showDocument(linkUrl,getParameter(decodeString("")));
				return true; }
			getAppletContext().showDocument(linkUrl);
		}
		catch( Exception e ) {}
		return true;
	}
	/**
	 * Paces frames. It flushes the toolkit, sleeps until 10 ms have passed since the last call (or
	 * 1 ms if already late), records the time, then sleeps frameDelay ms. For example, 4 ms
	 * already spent and frameDelay 20 give sleeps of 6 and 20 ms.
	 */
	public synchronized void waitsync() { Thread.yield();t.sync();
		long sleepTime=10-(System.currentTimeMillis()-lastFrameTime);
		if(sleepTime>0) try	{ Thread.sleep(sleepTime); }
			catch(InterruptedException e) {}
		else try	{ Thread.sleep(1);	}
			catch(InterruptedException e) {}
		lastFrameTime=System.currentTimeMillis();
		try	{ Thread.sleep(frameDelay);	}
			catch(InterruptedException e) {}	
	}
	/**
	 * Returns false at once unless animated is set. Otherwise it wakes waiting threads three times
	 * over about 300 ms and reports whether imageUpdate has flagged a frame; run stores the result
	 * as aniStarted.
	 */
	public synchronized boolean CheckAniGIF() { prepareImage(aniImage,this);
		int i;
		if(animated)	{ for(i=0;i<3;i++) { notifyAll();Thread.yield();
				try	{ Thread.sleep(100); }
					catch(InterruptedException e) {} }} else return(false);
		return(aniFrameReady);
	}
	/**
	 * Once the overlay animation has started, this blocks in 8 ms sleeps until imageUpdate reports
	 * the next frame, then clears the flag, so the overlay advances one frame per paint. Without a
	 * started animation it just draws the current image.
	 */
	public synchronized void prepaniframe() { if(aniStarted) { notifyAll();
			while(!aniFrameReady)
			{ Thread.yield();
				try	{ Thread.sleep(8); }
					catch(InterruptedException e) {}
			}
			aniFrameReady=false;
		};
		backGraphics.drawImage(aniImage,aniX,aniY,this);
	}
	/**
	 * Always returns true so updates keep arriving. A frame is flagged only when flags is exactly
	 * FRAMEBITS.
	 */
	public boolean imageUpdate(Image image,int flags,int x,int y,int w,int h)
	{ if(image==aniImage) { if(flags==FRAMEBITS) { aniFrameReady=true; }
				return true; }
		return true;
	}
	/**
	 * Requests the scaled rendering of liveImage and spins until it is ready, so the scaled
	 * drawImage in paint gets a finished image.
	 */
	public synchronized void prepscaled() {
		int cmp;		
		prepareImage(liveImage,scaledWidth,scaledHeight,this);
		notifyAll();
		// wait until the scaled image is complete, failed or aborted
		for (cmp=0;(cmp & (FRAMEBITS|ALLBITS|ERROR|ABORT)) == 0;)
		{	Thread.yield();
			cmp=checkImage(liveImage,scaledWidth,scaledHeight,this); } }
	/**
	 * Calls loadImageFromUrl and repeats the call once if it throws NoSuchMethodError.
	 */
	Image loadImage(String name) {
		try
		{	return(loadImageFromUrl(name)); }
		catch( NoSuchMethodError e )
		{	return(loadImageFromUrl(name)); }
	}
	/**
	 * Resolves name against the document base. It first tries to read the name as a class resource
	 * in 512-byte chunks and build the image from those bytes. If no image results, it falls back
	 * to network loading with retries, and finally waits until the image's width is known.
	 */
	synchronized Image loadImageFromUrl(String name)
	{ URL url=null;
		boolean done=false;
		Image image=null;
		try { url=new URL(getDocumentBase(),name); }
		catch(MalformedURLException e) {}		
		try	{ InputStream tempIn;
			tempIn=getClass().getResourceAsStream(url.toString());
			if(tempIn!=null) { ByteArrayOutputStream arrayOut;
				int count;
				byte[] byteVal=null,buffer=new byte[512];
				arrayOut=new ByteArrayOutputStream(1024);
				try { while(!done)
					{ count=tempIn.read(buffer,0,512);
						if(count!=-1) { arrayOut.write(buffer,0,count);
								arrayOut.flush(); }
						else done=true; }
					byteVal=arrayOut.toByteArray();
					arrayOut.close();tempIn.close(); }
				catch(IOException e) { byteVal=null; }
				System.gc();
				if(byteVal!=null)
					{ image=getToolkit().createImage(byteVal);
					prepareImage(image,this); }} }
		catch(NoSuchMethodError e) {}
		catch(SecurityException e) {}
		// Makes up to five attempts: even counts use the default toolkit and odd counts use the
		// applet's getImage. A tracker error clears image so another attempt runs, and setting i
		// to 6 ends the loop on success.
		if(image==null) { int i=0;
			while(i<5) { try { if((i%2)==0) image=Toolkit.getDefaultToolkit().getImage(url);
					else image=getImage(url);
					i++;
					MediaTracker tracker=new MediaTracker(this);
					notifyAll();
					Thread.currentThread().yield();
					try { tracker.addImage(image,0);
						tracker.waitForID(0); }
					catch(InterruptedException e) { image=null; }
					if(tracker.isErrorID(0)) {image=null;}
					else i=6; }
				catch(NullPointerException e) {
					System.gc();} }}
		// On total failure the error message stays in the status bar for 25 x 250 ms, about 6
		// seconds, before null is returned.
		if(image==null) { for(int i=0;i<25;i++) { showStatus
					(new StringBuffer(decodeString(""))
					.append(name).append(decodeString(""))
					.toString());
						try { Thread.currentThread().sleep(250); }
					catch( InterruptedException e ) {} }
			return(image); }
		// Waits in 100 ms steps until the width is known, so callers can read the image size.
		while(image.getWidth(this)<0)
		{ notifyAll();Thread.currentThread().yield();
			try { Thread.currentThread().sleep(100); }
				catch( InterruptedException e ) {} }
		return(image);
	}
	/**
	 * Loads the optional text. The file named by a parameter becomes one string in mode 0 or an
	 * array of lines otherwise, and hasText is set only if that worked. An unrecognised mode
	 * string leaves scrollMode unchanged. Speed, font name, bold and italic flags, size, the
	 * shadow flag and two colours (each given as decimal red, green and blue parameters) are read
	 * next, then the mode-specific settings.
	 */
	public void scrollinitial() {
					 hasText=false;
					 String param=getParameter(decodeString(""));
					 if(param!=null &&
						 !param.equalsIgnoreCase(decodeString("")))
					 {
						 String mode=null;
						 mode=getParameter(decodeString(""));
						 if(mode==null) mode=decodeString("");
						 if(mode.equals(decodeString(""))) scrollMode=0;
			else if(mode.equals(decodeString(""))) scrollMode=1;
			else if(mode.equals(decodeString(""))) scrollMode=2;
			else if(mode.equals(decodeString(""))) scrollMode=3;

						 if(scrollMode==0)	{ GetTheString(param,0);
							 if(text!=null) hasText=true; }
						 else { GetTheString(param,1);
						 if(lines!=null) hasText=true; }}

	if(hasText)	{ String value=null;
				 value=getParameter(decodeString(""));
				 if(value==null) value="";
				 scrollSpeed=Integer.valueOf(value).intValue();
				 String fontName=null;				 
				 fontName=getParameter(decodeString(""));
				 if(fontName==null) fontName=decodeString("");
				 int fontStyle=0;
				 value=getParameter(decodeString(""));
				 	if(value!=null&&value.equalsIgnoreCase(decodeString(""))) fontStyle+=Font.BOLD;
				 	value=getParameter(decodeString(""));
				 	if(value==null) value=decodeString("");
				 	 if(value.equalsIgnoreCase(decodeString("")))
				 	 fontStyle+=Font.ITALIC;
				 value=getParameter(decodeString(""));
				 if(value==null) value=decodeString("");
				 int fontSize=Integer.valueOf(value).intValue();
				 font=new Font(fontName,fontStyle,fontSize);
				 value=getParameter(decodeString(""));
				 if(value!=null&&value.equalsIgnoreCase(decodeString("")))
				 shadow=true;
				 else shadow=false;
				 fgColor=new Color(Integer.valueOf(getParameter
						 (decodeString(""))).intValue(),
						 Integer.valueOf(getParameter(decodeString
								 (""))).
						 intValue(),Integer.valueOf(getParameter
							 (decodeString(""))).intValue());
				 shadowColor=new Color(Integer.valueOf(getParameter
						 (decodeString(""))).intValue(),
						 Integer.valueOf(getParameter(decodeString
								 (""))).
						 intValue(),Integer.valueOf(getParameter
							 (decodeString(""))).
							 intValue());
				 appletWidth=size().width;
				 appletHeight=size().height;
		 		 // Mode 0 reads the baseline, bounce height and bounce speed, then the wave
		 		 // amplitude, step and frequency.
		 		 if(scrollMode==0) { String value2;
					 	value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 textY=Integer.valueOf(value2).intValue();
					 if(textY<0) textY=0;
					 value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 triangleAmplitude=Integer.valueOf(value2).intValue();
					 value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 yDirSpeed=Integer.valueOf(value2).intValue();
					 value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 waveAmplitude=Integer.valueOf(value2).intValue();
					 value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 waveStep=Integer.valueOf(value2).intValue();
					 value2=getParameter(decodeString(""));
					 if(value2==null) value2="";
					 waveFrequency=Integer.valueOf(value2).intValue();
					 FontMetrics tempMetrics=getGraphics().
						getFontMetrics(font);
					 textWidth=tempMetrics.stringWidth(text);
					 lineHeight=tempMetrics.getHeight();
					 descent=tempMetrics.getMaxDescent();
					 textX=appletWidth;
					 // Keeps the whole line inside the applet: the baseline sits at least one
					 // ascent below the top and at least one descent above the bottom.
					 if(textY<lineHeight-descent) textY=lineHeight-descent;
					 else if(textY>appletHeight-descent) textY=appletHeight-descent;
					
					// Each table entry is the top of a column's text strip: the sine height plus
					// textY minus the line height and descent. For example, amplitude 10 and
					// frequency 2 give +10 at i=45. directionTableUp holds the same value minus
					// scaledHeight, the distance to copy up from the scratch strip.
					if(waveAmplitude!=0) { int i;
						directionTable=new int[appletWidth+360];
						directionTableUp=new int[appletWidth+360];
						for(i=0;i<appletWidth+360;i++) 
							{ directionTable[i]=(int)(waveAmplitude
									*
									Math.sin((double)waveFrequency
											*i*Math.PI/180))
									-lineHeight-descent+textY;
								directionTableUp[i]=directionTable[i]-scaledHeight; }
								wave_offset=360;
								y_offset_up=lineHeight+descent+1;
								y_offset_down=y_offset_up-1;
								// Replaces the back buffer made in init with one that is
								// y_offset_up rows taller. The extra rows below the visible area
								// are the scratch strip.
								backBuffer=createImage(scaledWidth,scaledHeight+y_offset_up);
								backGraphics=backBuffer.getGraphics(); }}
					else { if(scrollMode==1) { String value3;							
							int lineGap;
							value3=getParameter(decodeString(""));
							if(value3==null) value3=decodeString("");
							lineGap=Integer.valueOf(value3).intValue();
							FontMetrics scrollMetrics=getGraphics()
									.getFontMetrics(font);
							lineSpacing=scrollMetrics.getHeight()+lineGap;
							lineX=new int[lines.length];
							loopIndex=0;
							while(loopIndex<lines.length)
								{ lineX[loopIndex]=(appletWidth-
									scrollMetrics.stringWidth(lines[loopIndex]))/2;
										loopIndex++; }
										vertOffset=-lineSpacing; }
						else	if(scrollMode>=2) { String param1;
									param1=getParameter(decodeString(""));
									if(param1==null) param1="";
									zoomMin=Integer.valueOf(param1).intValue();
									param1=getParameter(decodeString(""));
									if(param1==null) param1=decodeString("");
									zoomMax=Integer.valueOf(param1).intValue();
									zoomCount=zoomMax-zoomMin;
									font=null;
									zoomFonts=new Font[zoomCount];
									int size=zoomMin;
									loopIndex=0;
									while(loopIndex<zoomCount)
									{ zoomFonts[loopIndex]=new Font(fontName,fontStyle,size++);
										loopIndex++; }
										zoomCenterX=(float)appletWidth/2;
										zoomCenterY=(float)appletHeight/2;
										if(scrollMode==3) xIndex=zoomCount-1;
							else xIndex=0; }}}
	}
	/**
	 * Every mode above 1 is drawn by zoomscroll.
	 */
	public void scrolltext(Graphics g) {
		switch(scrollMode)
		{ case 0:	{ horizscroll(g); break; }
			case 1:	{ vertscroll(g); break; }
			default:	{ zoomscroll(g); break; }}
	}
	/**
	 * Moves all lines up by scrollSpeed per frame; line i's baseline is
	 * appletHeight-vertOffset+i*lineSpacing. Once vertOffset passes the applet height plus the
	 * whole block, it resets so the block re-enters from below. The shadow is drawn one pixel
	 * right and down first.
	 */
	public void vertscroll(Graphics g) { g.setFont(font);
					 int i=0;
					 String line;
					 vertOffset+=scrollSpeed;
					 if(vertOffset>appletHeight+(lines.length*lineSpacing))
									 vertOffset=-lineSpacing;
			if(shadow) { while(i<lines.length)
				{ line=lines[i];
					g.setColor(shadowColor);
					g.drawString(line,lineX[i]+1,appletHeight-vertOffset+
						(i*lineSpacing)+1);
					g.setColor(fgColor);
					g.drawString(line,lineX[i],appletHeight-vertOffset+
							(i*lineSpacing));
					i++; }}
			else { g.setColor(fgColor);
					 while(i<lines.length)
						 { g.drawString(lines[i],lineX[i],appletHeight-vertOffset+
								 (i*lineSpacing));i++; }}
	}
	/**
	 * Draws the current line centred at the current size, with a quarter of the font height added
	 * to approximate vertical centring. Each frame the size index moves by scrollSpeed; when it
	 * runs off the end, the next line starts, wrapping to the first after the last.
	 */
	public void zoomscroll(Graphics g) { String line=lines[yIndex];
						 g.setFont(zoomFonts[xIndex]);
						 FontMetrics tempMetrics=g.getFontMetrics(zoomFonts[xIndex]);
						 int x=(int)(zoomCenterX-(tempMetrics.stringWidth(line)/2.0f));
						 int y=(int)(zoomCenterY+(tempMetrics.getHeight()/4.0f));
						 if(shadow)
						 { g.setColor(shadowColor);g.drawString(line,x+1,y+1); }
	
						 g.setColor(fgColor);
						 g.drawString(line,x,y);
						 if(scrollMode==3)
						 { xIndex-=scrollSpeed;
							 // Shrinking restarts at index 1 or below. For example, zoomCount 30
							 // and speed 4 step 29, 25, …, 1, then the next line begins at 29.
							 if(xIndex<=1) { xIndex=zoomCount-1;
								 yIndex++;
								 if(yIndex>=lines.length) yIndex=0; }}
						 else			{ xIndex+=scrollSpeed;
									 if(xIndex>=zoomCount) { xIndex=0;
										 yIndex++;
										 if(yIndex>=lines.length) yIndex=0; }}
	}
	/**
	 * Moves the line left by scrollSpeed per frame and restarts it at the right edge once textX is
	 * below minus its width. Without a wave it is drawn at yDir, which swings between textY and
	 * textY-triangleAmplitude as |sin| of yDirIndex/90 half-turns.
	 */
	public void horizscroll(Graphics g) { int i=0;
					 g.setFont(font);
					 if(triangleAmplitude==0) { yDir=textY; }
					 else	{ yDirIndex+=yDirSpeed;
								 yDir=textY-(int)(Math.abs
										 ((double)triangleAmplitude*
											 Math.sin(((double)yDirIndex/90)*Math.PI)));				
									}
			// Each column of background at its wave height is copied into the scratch strip, and
			// the text is drawn over it there. Each column is then copied back to its wave height,
			// so the text follows the sine with its background intact.
			if(waveAmplitude!=0) { while(i<appletWidth)
									 { int direction=directionTable[wave_offset+i];
			g.copyArea(i,direction,1,y_offset_up,0,scaledHeight-direction); i++; }
			if(shadow) { g.setColor(shadowColor);
				g.drawString(text, textX+1, scaledHeight+lineHeight+1);
				g.setColor(fgColor);
				g.drawString(text, textX, scaledHeight+lineHeight); }
			else { g.setColor(fgColor);
				g.drawString(text, textX, scaledHeight+lineHeight); }
			i=0;
			while(i<appletWidth)
			{ g.copyArea(i, scaledHeight, 1, y_offset_down, 0, directionTableUp[wave_offset+i]);
				i++; }
			// Moving the phase back by waveStep makes the wave travel; adding 360 keeps the index
			// non-negative.
			wave_offset-=waveStep;
			if(wave_offset<0) wave_offset+=360; }
			else { if(shadow) { g.setColor(shadowColor);
				g.drawString(text, textX+1, yDir+1);
				g.setColor(fgColor);
				g.drawString(text, textX, yDir); }
				else { g.setColor(fgColor);
					g.drawString(text, textX, yDir);
				}
			}
			textX-=scrollSpeed;
			if(textX<-textWidth)
				{ textX=appletWidth; }
	}
	/**
	 * Calls GetTheString1 and repeats the call once on NoSuchMethodError.
	 */
	public void GetTheString(String fileName,int which)
	{ try	{ GetTheString1(fileName,which); }
		catch(NoSuchMethodError e) { GetTheString1(fileName,which); }
	}
	/**
	 * Reads the whole file in 512-byte chunks. For which 0, every CR and LF byte becomes a space
	 * and the bytes become text. Otherwise the data is split at LF into lines, dropping a CR that
	 * comes right before an LF. Read errors close the stream and leave text and lines unchanged.
	 */
	public void GetTheString1(String fileName,int which)
	{ URL url;
		try { url=new URL(getDocumentBase(),fileName);
			try { DataInputStream tempIn;
				tempIn=new DataInputStream(url.openStream());
				if(tempIn!=null) { ByteArrayOutputStream arrayOut;
					int index,count,byteInt;
					byte[] byteVal,buffer=new byte[512];
					boolean done=false;
					arrayOut=new ByteArrayOutputStream(1024);
					byteInt=0;
					try { while(!done)
						{ count=tempIn.read(buffer,0,512);
							if(count!=-1) { arrayOut.write(buffer,0,count);
									arrayOut.flush();
									byteInt+=count; }
									else {done=true;}}
								byteVal=arrayOut.toByteArray();
								arrayOut.close();
								tempIn.close();
								System.gc();
								if(which==0)
								{ for(index=0;index<byteInt;index++)
									{ if(byteVal[index]==13||byteVal[index]==10)
										byteVal[index]=32; }
										try { text=new String(byteVal); }
										catch( NoSuchMethodError e ) 
										{  text=new String(byteVal,0); }
	return; }
								else { index=0;
									byte lastChar=0;
									// The line count is the number of LFs plus one, plus one more
									// if the data does not end in LF, minus one. For example, "a
									// CR LF b" gives counter 3 and two lines, "a LF" gives one
									// line, and an empty file gives none.
									int counter=1;
									while(index<byteInt)
									{ if(byteVal[index]==10) counter++;
										index++; }
										if(byteInt>0&&byteVal[byteInt-1]!=10) counter++;
										lines=new String[counter-1];
								// a line's length leaves out the CR before its LF
								int[] lineStart=new int[counter+1];
								int[] lineLength=new int[counter+1];
								int line=0;
								lineStart[0]=0;
								for(index=0;index<byteInt;index++)
								{ byte c=byteVal[index];
									if(c==10) { lineStart[line+1]=index+1;
										if(lastChar==13) lineLength[line]=(index-
											lineStart[line])-1;
											else lineLength[line]=index-
												lineStart[line];
											line++; }
											lastChar=c; }
			// The last line runs to the end of the data. With "a CR LF b", lineStart is 0 and 3
			// and both lengths are 1.
			lineLength[line]=byteInt-lineStart[line];
	try	{ for(index=0;index<counter-1;index++)
			{ try { lines[index]=new String
				(byteVal,lineStart[index],lineLength[index]); }
				catch( NoSuchMethodError e )
				{ lines[index]=new String
					(byteVal,0,lineStart[index],lineLength[index]); } }}
	catch(StringIndexOutOfBoundsException e) { lines=null; }
						 }}
		catch(IOException e) { try { tempIn.close(); } catch(IOException e2) {} }}}
		catch(IOException e) {}}
		catch(MalformedURLException e) {}
	}
	/**
	 * Returns a-b as a byte when it is at least c; otherwise it wraps the value back from d. For
	 * example, a=5, b=10, c=0, d=255 gives -5, which becomes 255-(5-1)=251.
	 */
	byte scrambleByte(int a,int b,int c,int d){
		return(a-b>=c?
				(byte)(a-b):
					(byte)(d-((c-(a-b))-1)));
	}
	/**
	 * Wraps pixels in an image with a 24-bit RGB model, so the alpha byte is ignored. Unless the
	 * Java version property starts with a fixed prefix, an animated, full-buffer MemoryImageSource
	 * is tried and animated is set. If that is skipped or a method is missing, the anfy producer
	 * is built over the same array. pixels must already be allocated.
	 */
	void loadBasePixels() {
		memSource=new MemoryImageSource(width,height,
				new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff),
				pixels,0,width);		
		String javaVer=null;
		try { javaVer=System.getProperty(decodeString
							 	(""));
		} catch(RuntimeException e) {
			javaVer=decodeString
				("");
}
		boolean old=true;
		if(!(javaVer.startsWith(
			decodeString(""))))
		{ try {
				memSource.setAnimated(true);
				memSource.setFullBufferUpdates(true);
				liveImage=createImage(memSource);
				memSource.newPixels();
				old=false;
				animated=true;
			} catch(NoSuchMethodError e) { old=true; }
		}
		if(old)
		{
			memSource=null;
			prod=new anfy(width,height,
				new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff),
				pixels,0,width);
			liveImage=createImage(prod);
		}
	}
	/**
	 * Announces the new contents of pixels to liveImage: newPixels in animated mode, otherwise a
	 * fresh production run of the anfy producer to its consumer.
	 */
	public final void producefixed() {
		try {
			if(animated)
			{ memSource.newPixels(); }
			else
			{ prod.startProduction(prod.getConsumer()); }
		}
		catch( NoSuchMethodError e ) {}
	}
	/**
	 * Reads the parameters and builds all state before start, and the order matters. scale fixes
	 * the buffer size used by every array. The base image must be grabbed before initNoiseBuffers
	 * halves it. initLight must come before the first fog frame because renderFog reads heatBuffer
	 * and palette. loadBasePixels comes last, after pixels exists.
	 */
	public void init() { int gate=weather.gate;
				 String par=getParameter(decodeString(""));
				 if(gate!=0)
				 ;
				 else	{ if(par==null) par="";
						 scale=Integer.valueOf(par).intValue(); }										
	if(gate==0)
	if(scale>8) {scale=8;if(gate!=0);
							 else { if(scale<1) scale=1; }} else { if(scale<1) scale=1; }
		// Buffer dimensions are the applet size divided by scale; for example, 300x200 at scale 2
		// gives 150x100, or 15000 pixels.
		width=size().width/scale;
		height=size().height/scale;
		scaledWidth=width*scale;
		scaledHeight=height*scale;
		pixelCount=width*height;
		pixels=new int[pixelCount];
		backBuffer=createImage(scaledWidth,scaledHeight);
		backGraphics=backBuffer.getGraphics();
		String colorHex=getParameter(decodeString(""));
		bgColor=parseColor(colorHex,Color.black);		
		boolean imgOk=false;
		if(gate!=0)
		;
		else	{ readShiftParams();
					readParticleParams();
					imgOk=loadBaseImage(); }
		if(gate!=0)
		; else if (!imgOk) { showStatus(
						decodeString(""));}
		initLight();
		initNoiseBuffers();
		initParticles();
		// When no effect will write pixels each frame, the base image is copied once so the output
		// shows it unchanged.
		if(gate!=0); else if(!fogEnabled)
		if(gate!=0);
		else if(!lightEnabled)
			{ if(gate!=0); else if(!particlesEnabled)
					{ for(int i=0;i<pixelCount;i++) { pixels[i]=basePixels[i]; }}}
		setLayout(null);
		addNotify();
		t=this.getToolkit();
		statusText=getParameter(decodeString(""));
		frame=null;
		int index=0;
		// Walks up the container chain to the enclosing Frame, whose cursor is switched between
		// wait, hand and arrow.
		Container localContainer=getParent();		
		while(index==0)
		{ if(localContainer instanceof Frame)
			{ frame=(Frame) localContainer;index=1; }
			else localContainer=localContainer.getParent(); }
		frame.setCursor(Frame.WAIT_CURSOR);
		String hostName=null;
		// With no protocol parameter, or one lacking the expected prefix, initialisation stops in
		// showStatusLoop.
		String protocol=getParameter(decodeString(""));
		if(protocol==null) showStatusLoop();
		else if(!(protocol.startsWith
			(decodeString(""))))
				{ showStatusLoop(); }
		popup=new Lware(this,
			decodeString(""));

		popup.hide();
		String protName;					
		// A SecurityException while reading the protocol or host falls back to a fixed protocol
		// string or an empty host.
		try {protName=getDocumentBase().getProtocol();}
		catch( SecurityException e ) 
		{ protName=decodeString("");}					
		try {hostName=getDocumentBase().getHost();}
		catch( SecurityException e ) 
		{ hostName="";}					
		hostName.toLowerCase();
		protName.toLowerCase();
		if(protName.equals(decodeString(""))||
				hostName.length()<1||
				hostName.startsWith(decodeString(""))||
				hostName.equals(decodeString("")))
			localHost=true;
		else
		{ if(hostName.startsWith
				(decodeString("")))
				hostName=hostName.substring(4);
			int length=hostName.length();
			if(length>0)
			{ char name[]=new char[length];
				hostName.getChars(0,length,name,0);
				// every fifth character: '0' is replaced by '1'
				for(int i=0;i<length;i+=5) { if(name[i]=='0') name[i]='1'; }
				hostName=new String(name); }

			String whiteList=getParameter
					(decodeString(""));
			// The host list is split at '+' characters. For example, "a.com+b.org" gives countPlus
			// 2, offsets 5 and 11, and the entries a.com and b.org. Lists of five characters or
			// fewer are ignored.
			if(whiteList!=null&&whiteList.length()>5)
			{ whiteList.toLowerCase();
				int countPlus=1;
				try { for(int i=0;i<whiteList.length();i++)
						{ if(whiteList.charAt(i)=='+')
								{ countPlus++; }}}
				catch( StringIndexOutOfBoundsException e ){}				

				int[] offsetArray=new int[countPlus];
				if(countPlus==1) { offsetArray[0]=whiteList.length(); }
				else
				{ int j=0;
					try { for(int i=0;i<whiteList.length();i++)
							{ if(whiteList.charAt(i)=='+') offsetArray[j++]=i; }}
					catch( StringIndexOutOfBoundsException e ) {}
					offsetArray[j]=whiteList.length(); }

				String[] nameArray=new String[countPlus];
				int start=0;
				for(int i=0;i<countPlus;i++)
				{ try { nameArray[i]=whiteList.substring
						(start,offsetArray[i]); }
					catch(StringIndexOutOfBoundsException e) {}
					start=offsetArray[i]+1; }
				// Each entry is passed through popup.dr and compared with the adjusted host; any
				// match sets localHost.
				for(int i=0;i<countPlus;i++)
				{ if(hostName.equals(popup.dr
						(nameArray[i],0,localHost)))
						{ localHost=true; }}
			}
		}
										
		// The overlay image and its position are read only when a name is given and loading
		// succeeds.
		String gifName=getParameter(decodeString(""));
		if(gifName!=null&&!(gifName.equalsIgnoreCase
				(decodeString(""))))
		{ aniImage=loadImage(gifName);
			if(aniImage!=null)
			{ String value=getParameter
						(decodeString(""));
				if(value==null) value="";
				aniX=Integer.valueOf(value).intValue();
				value=getParameter(decodeString
						(""));
				if(value==null) value="";
				aniY=Integer.valueOf(value).intValue(); }}

		String linkname=getParameter
				(decodeString(""));
		if(linkname!=null&&!(linkname.equalsIgnoreCase
				(decodeString(""))))
		{ try	{ linkUrl=new URL
					(getDocumentBase(),linkname); }
			catch(MalformedURLException e) { linkUrl=null; }}
	
		// linkInTarget is set only when the target parameter equals a fixed word; mouseDown then
		// passes another parameter as the frame name.
		String linktarget=getParameter(decodeString(""));
		if(linktarget!=null&&linktarget.equalsIgnoreCase
				(decodeString("")))
			{ linkInTarget=true;}
	
		frameTarget=getParameter(decodeString(""));
		String str=getParameter
			(decodeString(""));
		if(str==null)
			{ str=decodeString("");}
		frameDelay=Integer.valueOf(str).intValue();
		String gcParam=getParameter
			(decodeString(""));
		String priorityParam=getParameter
			(decodeString(""));
		// By default there is no periodic collection and the thread runs at normal priority. A
		// negative interval becomes 0, which the run loop never reaches because its counter is 1
		// after the first increment.
		if(gcParam==null) gcParam="0";
		if(priorityParam==null) priorityParam=String.valueOf(Thread.NORM_PRIORITY);
		gcInterval=Integer.valueOf(gcParam).intValue();
		threadPriority=Integer.valueOf(priorityParam).intValue();
		if(gcInterval<0) gcInterval=0;
		if(threadPriority>Thread.MAX_PRIORITY)
			{ threadPriority=Thread.MAX_PRIORITY;}
		else if(threadPriority<Thread.MIN_PRIORITY) threadPriority=Thread.MIN_PRIORITY;
	
		scrollinitial();
											
		// Called again once if NoSuchMethodError is thrown.
		try {    loadBasePixels();	} catch(NoSuchMethodError e){ loadBasePixels(); }
	}
	/**
	 * Starts one animation thread unless one already exists.
	 */
	public void start() { if(thread==null) { thread=new Thread(this);thread.start(); }}
	/**
	 * Clearing thread also ends run's loop.
	 */
	public void stop() { if(thread!=null && thread.isAlive()) thread.stop();thread=null; }
	/**
	 * Applies the priority, tries to start the overlay animation and sets the cursor, then loops
	 * until thread is cleared. With streams enabled, each pass is a whole runBurst, which repaints
	 * through stepHeat and paces itself through waitsync. Otherwise one fog step and one particle
	 * step are followed by repaint and waitsync.
	 */
	public void run() { thread.setPriority(threadPriority);showStatus("");System.gc();
								  getGraphics();lastFrameTime=System.currentTimeMillis();
					if(aniImage!=null )
						if(!aniStarted)
							{ aniStarted=CheckAniGIF(); }
					if(linkUrl!=null) {frame.setCursor(Frame.HAND_CURSOR);}
									 else {frame.setCursor(Frame.DEFAULT_CURSOR);}
	popup.dr(decodeString(""),1,localHost);
	while(thread!=null)
	{ if((++frameCounter)==gcInterval) { System.gc();frameCounter=0; }
		if(lightEnabled) runBurst();
		else	{ if(fogEnabled) stepFog();
					if(particlesEnabled) updateParticles();
					repaint(); waitsync(); }} }
	/**
	 * Skips the default background clear before paint, since backBuffer covers the whole area.
	 */
	public void update(Graphics g) { paint(g); }
	/**
	 * Updates liveImage from pixels, draws it into backBuffer at full or scaled size, adds the
	 * text and overlay, and copies the result to the screen.
	 */
	public void paint(Graphics g)
	{ if(liveImage!=null) { try { producefixed(); }
												 catch( NoSuchMethodError e ) {}
												 }
		if(this.scale==1 )
									 { if(liveImage!=null)
											 backGraphics.drawImage(liveImage,0,0,this); }
								else{prepscaled();
												 backGraphics.drawImage(liveImage,0,0,
									 scaledWidth,scaledHeight,this); }
								if(hasText ) scrolltext(backGraphics);
											if(aniImage!=null) prepaniframe();
			g.drawImage(backBuffer,0,0,this);
	}
	/**
	 * Nearest-neighbour resampling. For example, 256 columns into 100 gives a ratio of 2.56, so
	 * x=10 reads source column 25.
	 */
	void resampleInto(int[] dst,int width,int height,int[] src,int srcWidth,int srcHeight)
	{ int x,y,index;float w,h;w=(float)srcWidth/width;h=(float)srcHeight/height;
	index=0;
	for(y=0;y<height;y++)
	{ int srcIndex=srcWidth*(int)(y*h);
	for(x=0;x<width;x++) { dst[index++]=src[srcIndex+(int)(x*w)]; }}
	}
	/**
	 * Gets the picture under the effects: the named image, or a buffer-sized rectangle of bgColor
	 * when no name is given. Only the top-left width x height region is grabbed, at the image's
	 * own size with no scaling, and alpha is forced opaque. Returns false if loading or grabbing
	 * fails.
	 */
	boolean loadBaseImage() {
		Image image;
		boolean done;
		String filename=getParameter(decodeString
				(""));
		if((filename)!=null&&
				(!(filename.equalsIgnoreCase
						 (decodeString("")))))
		{ image=loadImage(filename);
			if(image==null) { showStatus(decodeString
					(""));
				return(false); }}
		else	{ image=createImage(width,height);
					Graphics g=image.getGraphics();
					g.setColor(bgColor);g.fillRect(0,0,width,height); } 
		basePixels=new int[pixelCount];
		done=grabPixels(image,basePixels,width,height);
			if(!done) return(false);
		else	{ for(int i=0;i<pixelCount;i++)
			{ basePixels[i] |= 0xff000000; }
								image.flush();image=null;System.gc();
								return(true); }
	}
	/**
	 * Returns true only when the grab completes without interruption, failure or abort; each
	 * failure shows a status message.
	 */
	boolean grabPixels(Image im,int[] buf,int w,int h)
	{ PixelGrabber pg;pg=new PixelGrabber(im,0,0,w,h,buf,0,w);
		try
		{ if(!pg.grabPixels())
				{ showStatus(decodeString
						("")); return(false); }}		
		catch( InterruptedException e )
		{ showStatus(decodeString
				("")); return(false); }		
		if((pg.status()&ABORT)!=0)
		{ showStatus(decodeString
				("")); return(false); }
		return(true);
	}
	
/**
 * Reads the noise roughness, fog speed, noise range and randomness, the fog switch, the scroll
 * direction and the pointer mode. A missing direction sets shiftY negative; three recognised words
 * pick other axes or signs, and anything else sets shiftX positive.
 */
void readShiftParams() {
		String parRoughness;
		parRoughness=getParameter
				(decodeString(""));
		if(parRoughness==null) parRoughness="";
		roughness=Integer.valueOf(parRoughness).intValue();
		String parShiftSpeed;
		parShiftSpeed=getParameter
				(decodeString(""));
		if(parShiftSpeed==null) parShiftSpeed=decodeString("");
		shiftSpeed=Integer.valueOf(parShiftSpeed).intValue();
		String parMinValue;
		parMinValue=getParameter
				(decodeString(""));
		if(parMinValue==null) parMinValue="";
		minValue=Integer.valueOf(parMinValue).intValue();
		String parMaxValue;
		parMaxValue=getParameter
				(decodeString(""));
		if(parMaxValue==null) parMaxValue=decodeString("");
		maxValue=Integer.valueOf(parMaxValue).intValue();
		String parRandomness;
		parRandomness=getParameter
				(decodeString(""));
		if(parRandomness==null) parRandomness=decodeString("");
		randomScale=Double.valueOf(parRandomness).doubleValue()
			   /256;
		String fogFlag;
		fogFlag=getParameter
				(decodeString(""));
		if(fogFlag!=null&&fogFlag.equalsIgnoreCase
					(decodeString("")))
			fogEnabled=false;
		String direction;
		direction=getParameter(decodeString
				(""));
		if(direction==null) { shiftX=0;shiftY=-shiftSpeed; }
		else if(direction.equalsIgnoreCase
					(decodeString("")))
		{ shiftX=-shiftSpeed;shiftY=0; }
		else	if(direction.equalsIgnoreCase
								(decodeString("")))
									{ shiftX=0;shiftY=shiftSpeed; }
		else if(direction.equalsIgnoreCase
						(decodeString("")))
							{ shiftX=0;shiftY=-shiftSpeed; }
		else	{ shiftX=shiftSpeed;shiftY=0; }
		String modeParam;
		modeParam=getParameter(decodeString
				(""));
		// A missing mode gives 1.
		if(modeParam==null) mode=1;
		else if(modeParam.equalsIgnoreCase(decodeString("")))
		mode=0;
		else if(modeParam.equalsIgnoreCase(decodeString("")))
		mode=1;
		else mode=2;
	}
	/**
	 * Fills three noise planes from fresh grids and sets up the fog brightness tables.
	 */
	void initNoiseBuffers() {
		baseColors=new int[256];
		lightTable=new int[256];		
		noiseGrid=new int[256*256];
		noisePlaneA=new int[pixelCount];
		noisePlaneB=new int[pixelCount];
		noisePlaneC=new int[pixelCount];
		generateNoise();
		resampleInto(noisePlaneA,width,height,noiseGrid,256,256);
		generateNoise();
		resampleInto(noisePlaneB,width,height,noiseGrid,256,256);
		generateNoise();
		resampleInto(noisePlaneC,width,height,noiseGrid,256,256);
		// Fog starts at level 0, so in modes 0 and 1 baseColors is all zero until stepFog ramps it
		// up. In mode 2 it is fixed at the half table.
		for(int i=0;i<256;i++) { lightTable[i]=i>>1; }
		lightLevel=0;
		if(mode==2&&fogEnabled) {
			for(int i=0;i<256;i++) baseColors[i]=lightTable[i]; }
		else	{ for(int i=0;i<256;i++) baseColors[i]=0; }
			lightBase=new int[pixelCount];
		// base image at half brightness
		for(int i=0;i<pixelCount;i++)
		{ int p=basePixels[i];
			lightBase[i]=((p>>16)&0xff)>>1<<16|
				((p>>8)&0xff)>>1<<8|
				(p&0xff)>>1; }
	}
	/**
	 * In modes 0 and 1 this moves the fog brightness towards full or zero depending on
	 * mouseInside, advances the three layer offsets, and renders.
	 */
	final void stepFog() {
		if(mode==0&&fogEnabled) {
			if(mouseInside)
			{ lightLevel+=4;
				if(lightLevel>255) lightLevel=255;
				else mapLightTable(lightLevel,baseColors,lightTable); }
			else	{ lightLevel-=4;
				if(lightLevel<0) lightLevel=0;
				else mapLightTable(lightLevel,baseColors,lightTable); }}
		else	if(mode==1&&fogEnabled) {
			if(mouseInside)
			{ lightLevel-=4;
				if(lightLevel<0) lightLevel=0;
				else mapLightTable(lightLevel,baseColors,lightTable); }
			else	{ lightLevel+=4;
				if(lightLevel>255) lightLevel=255;
				else mapLightTable(lightLevel,baseColors,lightTable); }}
		// Offsets wrap modulo the buffer size in sixteenths. Adding the size before % keeps
		// negative shifts non-negative while a shift is smaller than the size. With shiftSpeed 5,
		// the layers move 5, 2 and 1 sixteenths per frame after integer division.
		int maxY=height<<4;
		int maxX=width<<4;
		offsetY=(offsetY+maxY+shiftY)%maxY;
		offsetX=(offsetX+maxX+shiftX)%maxX;
		int deltaY=shiftY/2;
		int deltaX=shiftX/2;
		offsetY2=(offsetY2+maxY+deltaY)%maxY;
		offsetX2=(offsetX2+maxX+deltaX)%maxX;
		int thirdY=shiftY/3;
		int thirdX=shiftX/3;
		offsetYFar=(offsetYFar+maxY+thirdY)%maxY;
		offsetXFar=(offsetXFar+maxX+thirdX)%maxX;
		renderFog();
	}
	/**
	 * Each output pixel is the half-brightness base plus a fog lightness looked up from the
	 * average of the three noise layers, each read at its own wrapped offset. With streams
	 * enabled, the palette colour of the heat cell is added and the sum halved.
	 */
	final void renderFog() {
		int offYFar=offsetYFar>>4;
		int offY2=offsetY2>>4;
		int offY=offsetY>>4;
		int offXFar=offsetXFar>>4;
		int offX2=offsetX2>>4;
		int offX=offsetX>>4;		
		int pixelIndex=0;
		int[] planeA=noisePlaneA;
		int[] planeB=noisePlaneB;
		int[] planeC=noisePlaneC;
		int[] luminance=baseColors;
		int[] lightMap=heatBuffer;
		int[] colorMap=palette;
		int[] base=lightBase;
		int[] out=pixels;
		int h=height;
		int w=width;
		for(int y=0;y<h;y++) {
			int rowIndex=y*w;
			int farY=(y+offYFar)%h*w;
			int midY=(y+offY2)%h*w;
			int nearY=(y+offY)%h*w;
			for(int x=0;x<w;x++)
			{ int lightness=luminance[(
				planeA[(x+offXFar)%w+farY]
				+planeB[(x+offX2)%w+midY]
				+planeC[(x+offX)%w+nearY])/3];
				int r,g,b;
				if(lightEnabled)
				{ int sampled=colorMap[lightMap[pixelIndex]];
					int underlying=base[pixelIndex];
					r=(((underlying>>16)&0xff)+lightness
							+((sampled>>16)&0xff))>>1;
					g=(((underlying>>8)&0xff)+lightness
							+((sampled>>8)&0xff))>>1;
					b=((underlying&0xff)+lightness
							+(sampled&0xff))>>1; }
				else
				{ int underlying=base[pixelIndex];
					// No clamping is needed here: base channels are at most 127 and lightness at
					// most 127, so the sum stays within 254. In the stream case, (127+127+255)/2
					// is also 254.
					r=((underlying>>16)&0xff)+lightness;
					g=((underlying>>8)&0xff)+lightness;
					b=(underlying&0xff)+lightness; }
				out[x+rowIndex]=0xff000000|r<<16|g<<8|b;
				pixelIndex++; }}}
	/**
	 * dst[i]=src[i*level/256]. For example, level 128 and i=200 read src[100], which is 50 in the
	 * half table.
	 */
	final void mapLightTable(int level,int[] dst,int[] src) {
		for(int i=0;i<256;i++) { dst[i]=src[i*level>>8]; }}
	/**
	 * Adds a random offset and clamps the result to minValue..maxValue. For example, deviate 64
	 * with randomScale 1 gives an offset of -32..+31.
	 */
	final int randomizeValue(int inval,int deviate)
	{ int adjust=(int)((Math.random()*(deviate)*randomScale))-(deviate>>1);
		int result=inval+adjust;
		if(result<minValue) result=minValue;
		else if(result>maxValue) result=maxValue;
		return(result);
	}
	/**
	 * Clears the grid, then refines it at cell sizes 256, 128, …, 2 with a spread of
	 * size*roughness, so coarse features vary most. Every corner index is taken modulo 256, so
	 * opposite edges share values and the pattern tiles for renderFog's wrapped scrolling.
	 */
	final void generateNoise() { int i,j;
		int grid[]=noiseGrid;
		for(i=0;i<256*256;i++) grid[i]=0;
		// midpoint displacement over a wrapping 256x256 grid
		for(i=256;i>1;) {
			int deviateRange=i*roughness;
			int half=i>>1;
			for(j=0;j<256;j+=i) { int jIndex=(j<<8);
				int kIndex0=((j+i)%256)<<8;
				for(int k=0;k<256;k+=i) { int k0=(k+i)%256;
					int v00,v01,v10,v11;
					v00=grid[jIndex+k];
					v10=grid[kIndex0+k];
					v01=grid[jIndex+k0];
					v11=grid[kIndex0+k0];
					// Each cell sets its centre from its four corners and its bottom and right
					// midpoints from their two corners. Top and left midpoints are set only in the
					// first row or column; elsewhere a neighbour sets them as its bottom or right.
					grid[((j+half)<<8)+(k+half)]
						=randomizeValue((v00+v10+v01+v11)
								>>2,deviateRange);
					grid[kIndex0+(k+half)]
						=randomizeValue((v10+v11)
								>>1,deviateRange);
					grid[((j+half)<<8)+k0]
						=randomizeValue((v01+v11)
								>>1,deviateRange);
					if(j==0)
					{ grid[((j+half)<<8)+k]
						=randomizeValue((v00+v10)
								>>1,deviateRange); }
					if(k==0)
					{ grid[jIndex+(k+half)]
						=randomizeValue((v00+v01)
								>>1,deviateRange); }
					}}
					i=half; }
	}
	/**
	 * A count below 1 becomes 200. Alpha is clamped, with negatives becoming 1 and values above
	 * 255 becoming 255.
	 */
	void readParticleParams() {
		String parCount;
		parCount=getParameter(decodeString
				(""));
		if(parCount==null) parCount=decodeString("");
		particleCount=Integer.valueOf(parCount).intValue();
		if(particleCount<1) particleCount=200;		
		String disabled;
		disabled=getParameter(decodeString
				(""));
		if(disabled!=null&&disabled
					.equalsIgnoreCase(decodeString("")))
			particlesEnabled=false;		
		String alpha;
		alpha=getParameter(decodeString
				(""));
		if(alpha==null) alpha=decodeString("");
		particleAlpha=Integer.valueOf(alpha).intValue();
		particleAlpha=(particleAlpha<0?1:(particleAlpha>255?255:particleAlpha));
		alphaInv=255-particleAlpha;
		alphaDim=255-alphaInv;		
		String speedParam;
		speedParam=getParameter(decodeString
				(""));
		if(speedParam==null) speedParam="";
		particleSpeedStep=Integer.valueOf(speedParam).intValue();
		speedParam=getParameter(decodeString
				(""));
		if(speedParam==null) speedParam="";
		particleSpeedMax=Double.valueOf(speedParam).doubleValue();		
		String emitMode;
		emitMode=getParameter(decodeString
				(""));
		// A missing emission mode gives 1.
		if(emitMode==null) particleMode=1;
		else if(emitMode.equalsIgnoreCase
			(decodeString("")))
			particleMode=0;
		else if(emitMode.equalsIgnoreCase
			(decodeString("")))
			particleMode=1;
		else
			particleMode=2;
	}
	/**
	 * Places every particle at a random column and height with speed particleSpeedStep plus up to
	 * particleSpeedMax. All start invisible until their first wrap. Colours run from the bottom
	 * colour at index 0 towards the top colour at the last index.
	 */
	void initParticles() { int i;
		activeParticles=0;
		particleX=new int[particleCount];
		particleSpeed=new float[particleCount];
		particleY=new float[particleCount];
		particleColor=new int[particleCount];
		particleVisible=new boolean[particleCount];
		float px;
		px=particleSpeedStep;
		double xSpread,ySpread;
		xSpread=width;
		ySpread=height;
		for(i=0;i<particleCount;i++)
		{ particleX[i]=(int)(Math.random()*xSpread);
			particleSpeed[i]=px+(float)(Math.random()*particleSpeedMax);
			particleY[i]=(float)(Math.random()*ySpread);
			particleVisible[i]=false; }		
		String colorParam;
		colorParam=getParameter(decodeString
				(""));
		if(colorParam==null) colorParam=decodeString("");
		int colorTop=Integer.parseInt(colorParam,16);
		colorParam=getParameter(decodeString
				(""));
		if(colorParam==null) colorParam=decodeString("");
		int colorBottom=Integer.parseInt(colorParam,16);
		int r1,g1,b1,r2,g2,b2;
		r1=(colorTop&0x00ff0000)>>16;
		g1=(colorTop&0x0000ff00)>>8;
		b1=colorTop&0x000000ff;
		r2=(colorBottom&0x00ff0000)>>16;
		g2=(colorBottom&0x0000ff00)>>8;
		b2=colorBottom&0x000000ff;
		// For example, with 200 particles step0 is 1.275, so particle 100 gets u=v=127.5, about
		// half of each colour. Both weights are divided by 256, so even the ends stay just below
		// full strength.
		float step0=255.0f/particleCount;
		for(i=0;i<particleCount;i++) {
			float u,v;
			u=step0*i;
			v=255.0f-u;
			particleColor[i]=(0xff<<24)
					|(((int)(r1*u/256.0f+r2*v/256.0f))<<16)
					|(((int)(g1*u/256.0f+g2*v/256.0f))<<8)
					|((int)(b1*u/256.0f+b2*v/256.0f)); }
	}
	/**
	 * Mode 0 adds particleSpeedStep to the active count per frame while the pointer is inside and
	 * removes 6 while outside; mode 1 does the reverse. Mode 2 only grows the count, and the count
	 * stays within 0..particleCount.
	 */
	final void updateParticles() {
		particleActive=false;
		if(particleMode==0)
		{ if(mouseInside)
			{ particleActive=true;
				activeParticles+=particleSpeedStep;
				activeParticles=(activeParticles>particleCount
						?particleCount:activeParticles); }
			else	{ particleActive=false;
								activeParticles-=6;
								activeParticles=(activeParticles<0?0:activeParticles); }}
		else if(particleMode==1)
		{ if(!mouseInside)
			{ particleActive=true;
				activeParticles+=particleSpeedStep;
				activeParticles=(activeParticles>particleCount
						?particleCount:activeParticles); }
			else	{ particleActive=false;
								activeParticles-=6;
							activeParticles=(activeParticles<0?0:activeParticles); }}
		else	{ activeParticles+=particleSpeedStep;
					activeParticles=(activeParticles>particleCount
							?particleCount:activeParticles); }
		drawParticles();
	}
	/**
	 * Blends every visible particle's tail into pixels, over whatever the fog or stream pass wrote
	 * this frame. The first half of the particles get three-pixel tails and the second half
	 * five-pixel tails.
	 */
	final void drawParticles() {
		int[] dst=pixels;
		if(!(fogEnabled||lightEnabled))
		{ int[] baseCopy=basePixels;
			for(int j=0;j<pixelCount;j++) { dst[j]=baseCopy[j]; }}
		int[] colors=particleColor;
		float[] tailYs=particleY;
		float[] speeds=particleSpeed;
		int[] tailXs=particleX;
		int alphaDim=this.alphaDim;
		int alphaInv=this.alphaInv;
		// Tail weights give the upper pixels less particle colour and more of the pixel beneath.
		// For example, particleAlpha 200 (alphaInv 55) gives the pairs 72/183, 104/151 and
		// 136/119, then 200/55 for the last two rows of long tails. Each pair sums to at most 255,
		// so channels never carry into each other.
		int a2=(this.alphaDim-64)>=0?(this.alphaDim-64):0;
		int b2=(this.alphaInv+64)<=255?(this.alphaInv+64):255;
		int a4=(this.alphaDim-96)>=0?(this.alphaDim-96):0;
		int b4=(this.alphaInv+96)<=255?(this.alphaInv+96):255;
		int a6=(this.alphaDim-128)>=0?(this.alphaDim-128):0;
		int b6=(this.alphaInv+128)<=255?(this.alphaInv+128):255;		
		int pixelOffset,half,tailColor;
		float bottom;
		// Particles wrap once y reaches height-4, so a tail reaching four rows below y stays
		// inside the buffer.
		bottom=height-4;		
		half=particleCount/2;		
		float restartRange=particleSpeedStep+2;
		// first half of the particles draws a three pixel tail
		for(int i=0;i<half;i++)
		{ tailYs[i]+=speeds[i];
			// Visibility is decided only at wrap-around: a particle shows on its next fall only if
			// its index is below activeParticles, so changes in the count take effect gradually.
			// It restarts within particleSpeedStep+2 rows of the top.
			if(particleY[i]>=bottom)
			{ if(i<activeParticles)
					particleVisible[i]=true;
				else	particleVisible[i]=false;
					particleY[i]=((float)Math.random()*restartRange); }
			if(particleVisible[i])
			{ pixelOffset=(int)tailYs[i]*width+tailXs[i];
				int color1=colors[i];
				int r=(color1>>16)&0xff;
				int g=(color1>>8)&0xff;
				int b=(color1)&0xff;
				int p=dst[pixelOffset];
				// By operator precedence this is 0xff000000 OR the sum of the scaled pixel and the
				// scaled colour.
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b6)>>8)<<16
						|((((p>>8)&0xff)*b6)>>8)<<8
						|(((p&0xff)*b6)>>8))
						+((((r*a6)>>8)<<16)
						|(((g*a6)>>8)<<8)
						|(((b*a6)>>8)));
				pixelOffset+=width;
				p=dst[pixelOffset];
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b4)>>8)<<16
						|((((p>>8)&0xff)*b4)>>8)<<8
						|(((p&0xff)*b4)>>8))
						+(((((r*a4)>>8)<<16)
						|((((g*a4)>>8))<<8)
						|(((b*a4)>>8))));
				pixelOffset+=width;
				p=dst[pixelOffset];
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b2)>>8)<<16
						|((((p>>8)&0xff)*b2)>>8)<<8
						|(((p&0xff)*b2)>>8))
						+(((((r*a2)>>8)<<16)
						|((((g*a2)>>8))<<8)
						|(((b*a2)>>8))));
			}}
		// second half draws a five pixel tail
		for(int i=half;i<particleCount;i++)
		{ tailYs[i]+=speeds[i];		
			if(particleY[i]>=bottom) {				
				if(i<activeParticles) particleVisible[i]=true;
				else	particleVisible[i]=false;
				particleY[i]=(float)Math.random()*restartRange; }
			if(particleVisible[i]) {				
				pixelOffset=((int)tailYs[i]*width+tailXs[i]);
				int color1=colors[i];
				int r=(color1>>16)&0xff;
				int g=(color1>>8)&0xff;
				int b=(color1)&0xff;
				int p=dst[pixelOffset];
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b6)>>8)<<16
						|((((p>>8)&0xff)*b6)>>8)<<8
						|(((p&0xff)*b6)>>8))
						+((((r*a6)>>8)<<16)
						|(((g*a6)>>8)<<8)
						|(((b*a6)>>8)));
				pixelOffset+=width;
				p=dst[pixelOffset];
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b4)>>8)<<16
						|((((p>>8)&0xff)*b4)>>8)<<8
						|(((p&0xff)*b4)>>8))
						+(((((r*a4)>>8)<<16)
						|((((g*a4)>>8))<<8)
						|(((b*a4)>>8))));
				pixelOffset+=width;
				p=dst[pixelOffset];
				dst[pixelOffset]=0xff000000|(
						((((p>>16)&0xff)*b2)>>8)<<16
						|((((p>>8)&0xff)*b2)>>8)<<8
						|(((p&0xff)*b2)>>8))
						+(((((r*a2)>>8)<<16)
						|((((g*a2)>>8))<<8)
						|(((b*a2)>>8))));
				pixelOffset+=width;
				// The last two rows use the full particleAlpha weight, with tailColor computed
				// once for both.
				tailColor=(r*alphaDim>>8)<<16
						|((g*alphaDim>>8))<<8
						|((b*alphaDim>>8))|0xff000000;
				p=dst[pixelOffset];
				dst[pixelOffset]=(((((p>>16)&0xff)*alphaInv)>>8)<<16
						|((((p>>8)&0xff)*alphaInv)>>8)<<8
						|(((p&0xff)*alphaInv)>>8))
						+tailColor;
				pixelOffset+=width;
				p=dst[pixelOffset];
				dst[pixelOffset]=(((((p>>16)&0xff)*alphaInv)>>8)<<16
						|((((p>>8)&0xff)*alphaInv)>>8)<<8
						|(((p&0xff)*alphaInv)>>8))
						+tailColor;
				} }} 
	/**
	 * Allocates the stream arrays and heat buffer, sets the stream bounds to the buffer edges,
	 * starts with an all-black palette, and reads the stream parameters.
	 */
	public void initLight(){ String par=null;
						    palette=new int[256];
						streamX=new float[256];
						streamY=new float[256];
						streamDx=new float[256];
						streamDy=new float[256];
						streamLife=new int[256];
						prevX=new int[256];
						prevY=new int[256];
						streamSeed=new int[256];
								bufWidth=width;
								bufHeight=height;
						minX=0;
						minY=0;
								maxX=width-1;
								maxY=height-1;				
						heatBuffer=new int[bufWidth*bufHeight];
						SetPalette(0,0,0);
				par=getParameter(decodeString
				(""));
				if((par!=null)&&
			(par.equalsIgnoreCase
		(decodeString(""))))lightEnabled=true;
				par=getParameter
				(decodeString(""));
				if(par==null) par="";
				brightness=Integer.valueOf(par).intValue();
				par=getParameter
				(decodeString(""));
				if(par==null) par="";
				flickerRate=Integer.valueOf(par).intValue();		
				// flickerRate is clamped to 1..8 because it scales a burst's peak brightness.
				if(flickerRate<1) flickerRate=1; else if
											 (flickerRate>8) flickerRate=8;	 
				par=getParameter
				(decodeString(""));
				if(par==null) par=decodeString("");
				maxFade=Float.valueOf(par).floatValue()/1000;
				par=getParameter
				(decodeString(""));
				if(par==null) par="";
				minFade=Float.valueOf(par).floatValue()/1000;
				fadeLimitRow=Integer.valueOf(
						getParameter(decodeString
							 (""))).intValue();
				// The stop row is clamped to the last row and turned into a cell index, which is
				// then held to width*(height-2). For example, a 100x80 buffer and row 90 give row
				// 79, index 7900, then 7800.
				if(fadeLimitRow>(bufHeight-1)) fadeLimitRow=bufHeight-1;
				fadeLimit=bufWidth*fadeLimitRow;
				float rowLimit=bufWidth*(bufHeight-2);
				if(fadeLimit>rowLimit)
				fadeLimit=rowLimit;
				par=getParameter
				(decodeString(""));
				if(par==null)par=decodeString("");
				// Speed parameters are given in thousandths.
				streamSpeedMax=Float.valueOf(par).floatValue();
				streamSpeedMax/=1000;
				par=getParameter
				(decodeString(""));
				if(par==null) par="";
				streamSpeedMin=Float.valueOf(par).floatValue();
				streamSpeedMin/=1000;
				par=getParameter
				(decodeString(""));
				if(par==null) par=decodeString("");
				branchChance=Integer.valueOf(par).intValue();
				par=getParameter
				(decodeString(""));
				if(par==null) par="";
				minFrames=Integer.valueOf(par).intValue();
				par=getParameter
				(decodeString(""));
				if(par==null) par=decodeString("");
				maxFrames=Integer.valueOf(par).intValue();
				par=getParameter
				(decodeString(""));
				if(par==null) par=decodeString("");
				pulseMod=Integer.valueOf(par).intValue();
				par=getParameter(decodeString(""));
				if(par==null) par="";
		pulseMin=Integer.valueOf(par).intValue();
		// The sound named by a parameter is loaded from the code base unless the name matches a
		// fixed word.
		par=getParameter(decodeString
				(""));
		if((par!=null)&&!(par.equalsIgnoreCase
					(decodeString(""))))
			sound=getAudioClip(getCodeBase(),par);
	
	}
	/**
	 * Each channel is weight*factor*(index+2)*4/1024, capped at 255, with weights 252, 236 and
	 * 220. For example, factor 1 at index 100 gives red 252*102*4/1024, about 100. A factor of 0
	 * makes every entry black, so the heat adds nothing to the output.
	 */
	public final void SetPalette(float r, float g, float b)
	{ float fr=252*r;float fg= 236*g;float fb=220*b;
				for (int index=0; index<256; index++)
							{
								 float paletteIndex=
					index+2.0f;
								int ir=(int)(fr*paletteIndex*4);
								int ig=(int)(fg*paletteIndex*4);
								int ib=(int)(fb*paletteIndex)*4;
								ir/=1024;ig/=1024;ib/=1024;
								if (ir>255)ir=255;
								if (ig>255)ig=255;
								if (ib>255)ib=255;
								palette[index]=(ir<<16)|(ig<<8)|ib;
							}
			}
	/**
	 * Starts a stream on the right edge, the left edge or the top edge. It is skipped when the
	 * table is full.
	 */
	public final void CreateStream(int life,int seed)
		{	if (streamCount>=maxStreams)return;
				int tmp=streamCount;streamCount++;
				float f=seed;
				// start on the right edge, the left edge or the top edge
				switch ((int)(f*((float)Math.random()+1.0f))%4)
							{
								case 0:streamX[tmp] = maxX-1;
								streamY[tmp] = (int)(f*((float)Math.random()+1.0f))%(bufHeight/4);break;
								case 1:streamX[tmp] = minX+1;
								streamY[tmp] = (int)(f*((float)Math.random()+1.0f))%(bufHeight/4);break;
								default:streamX[tmp] = (int)(f*((float)Math.random()+1.0f))%bufWidth;
								streamY[tmp] = minY+1;break;
							}
								// Horizontal speed points towards the centre column, divided by a
								// random amount. For example, width 100 starting at x=98 gives
								// (50-98)*8 over 100..299, about -3.8 to -1.3. The downward speed
								// is a random value modulo streamSpeedMax, raised to at least
								// streamSpeedMin.
								streamDx[tmp] = (bufWidth/2-streamX[tmp])*8.0f/
									 (bufWidth+(int)(f*((float)Math.random()+1.0f))%(bufWidth*2));
								streamDy[tmp]=(int)(f*((float)Math.random()+1.0f))%streamSpeedMax;
								if(streamDy[tmp]<streamSpeedMin)
													streamDy[tmp] = streamSpeedMin;
						prevX[tmp]=(int)streamX[tmp];prevY[tmp]=(int)streamY[tmp];
								streamLife[tmp]=life;streamSeed[tmp]=(int)(f*((float)Math.random()+1.0f));
		}
	/**
	 * Splits part of a parent's remaining life off to a new stream at the parent's position, with
	 * random speeds in -7..7. For example, a parent with life 10 gives the child 0..8 and keeps at
	 * least 2. Parents with life 2 or less, or a full table, are skipped.
	 */
	public final void BranchStream(int parent,int seed1){	
			if (streamCount>=maxStreams)return;
				if (streamLife[parent]<=2)return;int tmp=streamCount;
								float f=seed1;
				streamCount++;
								streamLife[tmp]=(int)(f*((float)Math.random()+1.0f))
				%((int)(f*((float)Math.random()+1.0f))%(streamLife[parent]-1)+1);
				streamLife[parent]-=streamLife[tmp];
				streamX[tmp]=(streamX[parent]);
								streamY[tmp]=(streamY[parent]);
								prevX[tmp]=(int)streamX[parent];
								prevY[tmp]=(int)streamY[parent];
			streamDx[tmp]=(((int)(f*((float)Math.random()+1.0f))%8)
									 -((int)(f*((float)Math.random()+1.0f))%8));
				streamDy[tmp]=(((int)(f*((float)Math.random()+1.0f))%8)
									 -((int)(f*((float)Math.random()+1.0f))%8));
				streamSeed[tmp]=(int)(f*((float)Math.random()+1.0f)); }
	/**
	 * Cools every cell by 10, stopping at 0. runBurst calls it before each stream update so old
	 * trails fade.
	 */
	final void decayHeat(){ int i,total; int pixel;
								total=bufWidth*
						bufHeight;
								int[] buf=heatBuffer;
							for (i=0;i<total;i++) { pixel=buf[i];
							pixel-=10;
							if (pixel<0){pixel=0;}
							buf[i]=pixel;
						}
		}
	/**
	 * Spreads and cools the heat, composes the frame from it, and requests a repaint. The interior
	 * loop starts at row 2, column 2, and i advances once per visited cell.
	 */
	final void stepHeat(int seed){
				int x,y,i,tmp,xLimit,pix;				int pixel;
				i=bufWidth*2+2;int yLimit=bufHeight-4;
				xLimit=bufWidth-2;
								int[] buf=heatBuffer;   	float f;
								f=seed;					  int s,s2,s3,s4;
								for (y=2;y<yLimit;y++)
									{	for (x=2;x<xLimit;x++){
						pix=buf[i];
						if (pix<8	)	{
										// cold cells take the average around a random neighbour
										tmp=(int)(f*((float)Math.random()+1.0f));
										// The neighbour is offset -1..2 columns by bits 0-1 and
										// -1..2 rows by bits 6-7 of the random value. Adding 8
										// before shifting by 3 rounds the result, which is half
										// the four-cell average.
										tmp=i+((tmp&3)-1)+((((tmp>>6)&3)-1)*bufWidth);
										pixel=(buf[tmp-bufWidth]+buf[tmp-1]+
													buf[tmp+1]+buf[tmp+bufWidth]+8)>>3;
													buf[i]=pixel; }
												else	{
									// Warm cells lose one unit per step.
									pixel=pix-1; if (pixel<0){pixel=0;}
												buf[i]=pixel; }
								s=buf[i];
								// Cells still below 32 take the plain four-neighbour average,
								// smoothing the stream edges.
								if (s<32){
									s2=bufWidth;
									s3=buf[i-s2];
									s4=buf[i+s2];s2=s3+s4;
									s3=buf[i-1]+buf[i+1];s2=s2+s3;
									s4=s2>>2;buf[i]=s4;
								} i++;
							}
							}	if (!fogEnabled){
			int[] pix2=pixels;
			pixel=bufWidth*bufHeight;
			int[] buf3=basePixels;
			int[] pal=palette;
			i=0;
			for (;i<pixel;i++){
			int base=buf3[i];
			int data=pal[buf[i]];
				pix2[i]=(((((base>>16)&0xff)+
				((data>>16)&0xff))>>1)<<16)|
				(((((base>>8)&0xff)+((data>>8)&0xff))>>1)<<8)|
				(((base&0xff)+(data&0xff))>>1);
							}
			}
					if (fogEnabled) {
		stepFog();
	}	if (particlesEnabled) updateParticles();
			repaint();
				}
	/**
	 * Endpoints are clamped so every neighbour read and the extra write stay inside the buffer.
	 * The step count is the squared length plus one, so the pen moves in very small steps: (10,10)
	 * to (13,14) gives 26, steps of about 0.115 and 0.154, and 27 iterations. Each visited cell
	 * becomes its neighbours' average plus 4+heat/4, capped at 255.
	 */
	final void drawHeatLine(float fromX,float fromY,float toX,float toY,int heat)
				{
				if (fromY<3)fromY=3;
				else if (fromY>bufHeight-6)fromY=bufHeight-6;
				if (toY<3)toY=3;
				else if (toY>bufHeight-6)toY=bufHeight-6;
				if (fromX<1)fromX=1;
				else if (fromX>bufWidth-2)fromX=bufWidth-2;
				if (toX<1)toX=1;
				else if (toX>bufWidth-2)toX=bufWidth-2;
									float deltaX=toX-fromX;
									float deltaY=toY-fromY;
									float steps=deltaX*deltaX+deltaY*deltaY+1;
				float travelX=deltaX/steps;
								float travelY=deltaY/steps;
				int[] buf2=heatBuffer;
								int pixel=4+(heat>>2);
				int stride=bufWidth;
				// Heat below 2000 also writes the same value to a neighbour offset by -1..2
				// columns and rows taken from the heat's bits.
				if (heat<2000) {
							// thin streams also heat one neighbouring cell
							int xN=(heat&3)-1;
							int yN=((heat>>6)&3)-1;
							while(steps-->=0)
										{	int px=(int)fromX;
							int py=(int)fromY;
							int i=px+stride*py;
							int tmp=px+xN+stride*(py+yN);
							int p=((buf2[i-stride]
			+buf2[i-1]+buf2[i+1]+buf2[i+stride])>>2)+pixel;
			if (p>255)p=255;
			buf2[i]=p;
			buf2[tmp]=p;
						fromX+=travelX;
						fromY+=travelY;
										}
								}
							else	{
				while(steps-->=0)
								{
				int i=(int)fromX+stride*(int)fromY;
							int p=((buf2[i-stride]+buf2[i-1]+buf2[i+1]
										+buf2[i+stride])>>2)+pixel;
							if (p>255)p=255;
							buf2[i]=p;
							fromX+=travelX;
							fromY+=travelY;
										}
									}
				}
		/**
		 * Runs one whole set of streams from start to end. It starts one stream, then loops until
		 * none remain; each pass draws every live stream's last move into heatBuffer, may branch
		 * it, lowers its life and moves it. Nothing is shown until stepHeat runs afterwards.
		 */
		final void updateStreams(int life,float seed1)
	{	float phase=seed1*0.2f;
				// The first stream takes its life from seed1 and its random factor from life.
				CreateStream((int)seed1,life);
				float spread=seed1*0.1f;
								float topLimit=bufWidth*2;
								float jitter=0.02f/randRange;
								float branchJitter=0.01f/randRange;
				float lifeF=life;
				float left=minX;
				float top=minY;
				float right=maxX;
				float bottom=fadeLimitRow;
				while(streamCount>0)	{
				if ((int)(lifeF*((float)Math.random()+1.0f))<1500)CreateStream((int)spread,life);
				phase+=0.01f+(int)(lifeF*((float)Math.random()+1.0f))*jitter;
				float valSeed=phase;
				int streamIndex=0;
				for (int n=0;n<streamCount;n++) {
			int branchSeed=(int)(streamSeed[streamIndex]*((float)Math.random()+1.0f));
			float f=branchSeed;
			valSeed+=0.01f+(int)(f*((float)Math.random()+1.0f))*branchJitter;
			float y=streamY[streamIndex];
			if (y>topLimit&&y<fadeLimit) {}
			drawHeatLine(prevX[streamIndex],prevY
										[streamIndex],streamX[streamIndex],y,streamLife[streamIndex]);
									 prevX[streamIndex]=(int)streamX[streamIndex];
													 prevY[streamIndex]=(int)y;
						// Branching becomes likelier further down and as life falls, scaled by
						// branchChance. For example, y=40, life 80 and branchChance 500 give a
						// threshold of (20+40-10)*500=25000.
						if ((int)(f*((float)Math.random()+1.0f)) < (20 + (int) y -
								(streamLife[streamIndex] >> 3)) *
													 branchChance)
													 BranchStream(streamIndex, branchSeed);
									 int remaining=streamLife[streamIndex]-1;
						if (remaining < -1)remaining = -1;
									 streamLife[streamIndex]=remaining;
									 // The position wanders around the velocity: the cosine and
									 // sine of a phase based on the pass and the remaining life
									 // add a quarter of the other axis's speed.
									 float angle = valSeed + remaining * spread;
									 float dx = streamDx[streamIndex];
									 float dy = streamDy[streamIndex];
									 streamX[streamIndex] += dx + (float) Math.cos(angle) *
											(dy * 0.25f);
									 streamY[streamIndex] += dy + (float) Math.sin(angle) *
											(dx * 0.25f);
									 // Velocity is damped slightly each pass and nudged by the
									 // difference of two random values modulo 80, times 0.05, so
									 // by up to about ±4.
									 streamDx[streamIndex] = dx * 0.995f +
											((int)(f*((float)Math.random()+1.0f)) % 80
											 - (int)(f*((float)Math.random()+1.0f)) % 80) * 0.05f;
									 streamDy[streamIndex] = dy * 0.997f +
											((int)(f*((float)Math.random()+1.0f)) % 80
											 - (int)(f*((float)Math.random()+1.0f)) % 80) * 0.05f;
									 float x=streamX[streamIndex];
									 y=streamY[streamIndex];
									 // A stream that is out of life, or outside the box from the
									 // buffer edges down to fadeLimitRow, is removed. The last
									 // live stream moves into its slot and the slot is visited
									 // again, so no stream is skipped, though order is not kept.
									 if(remaining<=1||x<left||y<top||x>right||y>bottom)
									 {
										 streamCount--;
										 prevX[streamIndex]=prevX[streamCount];prevY[streamIndex]=prevY[streamCount];
										 streamX[streamIndex]=streamX[streamCount];streamY[streamIndex]=streamY[streamCount];
										 streamDx[streamIndex]=streamDx[streamCount];streamDy[streamIndex]=streamDy[streamCount];
										 streamLife[streamIndex]=streamLife[streamCount];streamSeed[streamIndex]=streamSeed[streamCount];
										 streamIndex--;n--;
									 }
									 streamIndex++;
									}}}
	/**
	 * Plays one burst. A random life and brightness are chosen, the brightness is held between
	 * minFade and maxFade, and the sound plays. A rise, decay pulses, a quick fade and a few
	 * trailing stream updates follow, with a frame wait only during the rise and pulses.
	 */
	final void runBurst(){ float lum;
					 colorIndex=(int)(seed*(Math.random()+1.0));
					 lum=((int)(seed*(Math.random()+1.0))%32/32.0f+1.0f)/16.0f*brightness;
					 if (lum > maxFade)
			lum = maxFade;
								 else	if (lum < minFade)
															 lum = minFade;
								 decayHeat();
								 // peak is 0.2 plus a random 33797..67593 times
								 // (128+32*(flickerRate-1))/65535, about 66 to 132 at flickerRate
								 // 1. step is 0.2 plus peak divided by 1..5. For example, peak 100
								 // with divisor 4 rises in four steps of 25.2.
								 float peak=0.2f+(int)(seed*(Math.random()+1.0))*
										((128.0f+32*(flickerRate-1))/randRange);
													float step=0.2f+peak/(1+(int)(seed*(Math.random()+1.0))%5);
		if (sound!=null)
		sound.play();
			for (fadeLevel=0.0f;fadeLevel<peak;fadeLevel+=step)
						{	decayHeat();
								updateStreams
										(colorIndex,lum*=4.0f);
								stepHeat
										(seed);
								waitsync();
								SetPalette(fadeLevel*0.5f, fadeLevel*0.7f, fadeLevel);
							}
								// pulses is a random value modulo pulseMod, at least pulseMin, and
								// falls by 4 per pulse. For example, 10 gives three pulses.
								int pulses=(int)(seed*(Math.random()+1.0))%pulseMod;
				if (pulses<pulseMin)pulses=pulseMin;
									// After about tmp frames of pulsing, lum is halved on every
									// later pulse frame.
									int tmp=1+(int)(seed*(Math.random()+1.0))%64;
				for (;pulses>0;pulses-=4){
					 	// Each pulse multiplies the level by a random factor of about 0.41..0.83
					 	// per frame until it falls below 0.5. For example, from 100 at 0.6 this
					 	// takes 11 frames.
					 	float decay=0.0f+(int)(seed*(Math.random()+1.0))*(0.8f/randRange);
					 	for (float level=fadeLevel;level>=0.5;level*=decay) {
													decayHeat();
													updateStreams(colorIndex,lum+(int)(seed*(Math.random()+1.0))%32);
													if (tmp--<0) {lum=(float)(lum*0.5);}
													stepHeat(seed);
													waitsync();
								SetPalette(level*0.5f,level*0.4f,level);
														}
									}
								// Each step multiplies fadeLevel by 0.6. For example, from 100 it
								// takes 23 steps to pass below 0.001, each one requesting a
								// repaint through stepHeat.
								while (fadeLevel>0.001f){
								updateStreams(colorIndex,lum*=0.3f);
								stepHeat(seed);
									SetPalette(fadeLevel*0.5f,fadeLevel*0.6f,fadeLevel);
								fadeLevel*=0.6f;
							}
						// frames is a random value modulo maxFrames, at least minFrames, and the
						// loop drops it by 4. For example, 10 runs three updates.
						int frames=(int)(seed*(Math.random()+1.0))%maxFrames;
						if (frames<minFrames) frames=minFrames;
						for (;frames>=0;frames-=4)
											{ updateStreams(colorIndex,lum*=0.2f);
											stepHeat(seed); }
	}
	 // XOR decoder with a five character key
	 private static String decodeString(String value)
	 {	
		 // Applying the method twice returns the input, because XOR with the same value cancels
		 // out.
		 char[] chars=value.toCharArray();int hash,charLength;
		 charLength=chars.length;
		 for(int i=0;i<charLength;i++)
		 { switch(i%5)
						 { case 0:	hash=92;break;
			case 1:	hash=36;break;
			case 2:	hash=19;break;
			case 3:	hash=93;break;
			default:	hash=98;break; }
				chars[i]^=hash; }
				return(new String(chars));
	}
}
