import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Hands the applet's shared pixel array to its image, one whole frame on each startProduction.
public class anfy implements ImageProducer
{
	int width,height;
	ColorModel model;
	int[] pixels;
	int offset,scan;
	ImageConsumer consumer;

	public anfy(int w,int h,ColorModel cm,int[] pix,int off,int scansize)
	{ width=w;height=h;model=cm;pixels=pix;offset=off;scan=scansize; }
	public ImageConsumer getConsumer() { return(consumer); }
	/**
	 * Only one consumer is held, so a second one replaces the first.
	 */
	public synchronized void addConsumer(ImageConsumer ic) { consumer=ic; }
	public synchronized boolean isConsumer(ImageConsumer ic) { return(ic==consumer); }
	public synchronized void removeConsumer(ImageConsumer ic) { if(ic==consumer) consumer=null; }
	public void requestTopDownLeftRightResend(ImageConsumer ic) { startProduction(ic); }
	// the frame stays open (SINGLEFRAMEDONE) for the next one
	public synchronized void startProduction(ImageConsumer ic)
	{ if(ic==null) return;
		consumer=ic;
		ic.setDimensions(width,height);
		ic.setColorModel(model);
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT|ImageConsumer.COMPLETESCANLINES
				|ImageConsumer.SINGLEPASS);
		ic.setPixels(0,0,width,height,model,pixels,offset,scan);
		ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
}
