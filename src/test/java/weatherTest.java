import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// What the applet does, run through the browser's stand-in on the example page.
public class weatherTest
{
	AppletViewer viewer;
	weather applet;
	@Rule public TemporaryFolder files=new TemporaryFolder();

	@Before public void open() throws Exception { open(new File("examples/weather.html")); }
	void open(File page) throws Exception
	{ viewer=new AppletViewer(page);
		applet=(weather)viewer.applet;
		// until the animation has run once and paint() has drawn a frame
		for(int i=0;i<1000&&(applet.activeParticles==0||applet.prod.getConsumer()==null);i++)
			Thread.sleep(10);
	}
	/**
	 * The animation is ended first so that closing the viewer does not kill it mid-frame.
	 */
	@After public void close() throws Exception { endAnimation();EventQueue.invokeAndWait(viewer::close); }

	// ends the animation loop between two frames: the applet's stop() kills it wherever it stands,
	// even inside the toolkit's lock
	void endAnimation() throws Exception
	{ Thread animation=applet.thread;
		applet.thread=null;
		// The join is bounded at 5 s so that a stuck loop cannot hang the test.
		if(animation!=null) animation.join(5000);
	}

	MouseEvent mouse(int id) { return new MouseEvent(applet,id,System.currentTimeMillis(),0,10,10,1,false); }

	@Test public void startShowsTheBackgroundAtHalfBrightnessThroughAnfy() throws Exception
	{ endAnimation();
		int differing=0;
		for(int i=0;i<applet.pixelCount;i++)
			if(applet.pixels[i]!=(0xff000000|(applet.basePixels[i]>>1&0x7f7f7f))) differing++;
		assertTrue("pixels off the fog: "+differing,differing<=10);
		// At scale 1, pixel index 5 is at x=5, y=0 of the drawn picture.
		applet.pixels[5]=0xff123456;
		EventQueue.invokeAndWait(()->applet.paint(applet.getGraphics()));
		assertEquals(0xff123456,((BufferedImage)applet.backBuffer).getRGB(5,0));
		// at scale 2 the picture is worked out at half size and drawn over the whole applet
		close();
		File folder=files.newFolder();
		// The page's quoted "1" values, the scale and the file name alike, all become "2", so the
		// file is copied under that name.
		Files.copy(new File("examples/1").toPath(),new File(folder,"2").toPath());
		Files.write(new File(folder,"weather.html").toPath(),new String(Files.readAllBytes(
				new File("examples/weather.html").toPath())).replace("\"1\"","\"2\"").getBytes());
		open(new File(folder,"weather.html"));
		endAnimation();
		// Index width-1 is the last pixel of the half-size first row, which must land at the
		// applet's right edge.
		applet.pixels[applet.width-1]=0xff123456;
		EventQueue.invokeAndWait(()->applet.paint(applet.getGraphics()));
		assertEquals(0xff123456,((BufferedImage)applet.backBuffer).getRGB(applet.size().width-1,0));
	}
	@Test public void clickShowsTheLinkedDocument() throws Exception
	{ PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed,true));
		try { EventQueue.invokeAndWait(()->applet.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED))); }
		finally { System.setOut(out); }
		// The viewer prints the document it is asked to show, followed by a line break.
		assertEquals(new File("examples/1").toURI().toURL()+System.lineSeparator(),printed.toString());
	}
	@Test public void mouseOverShowsTheStatusText() throws Exception
	{ EventQueue.invokeAndWait(()->applet.dispatchEvent(mouse(MouseEvent.MOUSE_MOVED)));
		assertEquals("1",viewer.status.getText());
	}
	@Test public void textIsReadAndShown() throws Exception
	{ assertTrue(applet.hasText);
		assertEquals("PNG  \u001a ",applet.text.substring(1,8));
		assertTrue(applet.text.indexOf('\n')<0&&applet.text.indexOf('\r')<0);
		// the waving text is drawn below the picture, then copied into it
		endAnimation();
		applet.textX=0;
		// (counted before a repaint still queued draws the next frame)
		int[] shown={ 0 };
		EventQueue.invokeAndWait(()->{ applet.paint(applet.getGraphics());
			for(int y=0;y<applet.size().height;y++)
				for(int x=0;x<applet.size().width;x++)
					if(((BufferedImage)applet.backBuffer).getRGB(x,y)==applet.fgColor.getRGB()) shown[0]++; });
		assertTrue(shown[0]>0);
		// as lines, the last one kept without a line break after it
		File file=files.newFile();
		Files.write(file.toPath(),"first\r\nlast".getBytes());
		// The CRLF must split into two lines with no empty or \r-ending part.
		applet.GetTheString(file.toURI().toString(),1);
		assertArrayEquals(new String[] { "first","last" },applet.lines);
	}
	@Test public void dropsFall() throws Exception
	{ float y=applet.particleY[0];
		for(int i=0;i<1000&&applet.particleY[0]==y;i++) Thread.sleep(1);
		// A drop that did not move down must have been near the bottom, where its next step would
		// pass height-4.
		assertTrue(applet.particleY[0]>y||y+applet.particleSpeed[0]>=applet.height-4);
	}
}
