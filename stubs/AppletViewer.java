// Stand-in for the browser that hosts the applet: it reads a page's <applet> tag and its <param>s,
// shows the applet in a window with a status line under it, and prints the documents it asks to show.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
	static final Pattern TAG=Pattern.compile("<(applet|param)\\b([^>]*)>",Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE=Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
	URL page,codeBase;
	Applet applet;
	Label status=new Label();
	Map<String,String> params=new HashMap<String,String>();

	public static void main(String[] args) throws Exception { new AppletViewer(new File(args[0])); }

	public AppletViewer(File file) throws Exception
	{ super(file.getName());
		page=file.toURI().toURL();
		codeBase=file.getAbsoluteFile().getParentFile().toURI().toURL();
		Map<String,String> tag=null;
		Matcher m=TAG.matcher(new String(Files.readAllBytes(file.toPath())));
		while(m.find())
		{ Map<String,String> attributes=attributes(m.group(2));
			if(m.group(1).equalsIgnoreCase("applet")) tag=attributes;
			else params.put(attributes.get("name").toLowerCase(),attributes.get("value")); }
		applet=(Applet)Class.forName(tag.get("code").replaceAll("\\.class$",""))
				.getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")),
				Integer.parseInt(tag.get("height"))));
		add(applet,BorderLayout.CENTER);
		add(status,BorderLayout.SOUTH);
		pack();
		setVisible(true);
		applet.init();
		applet.start();
	}
	static Map<String,String> attributes(String text)
	{ Map<String,String> attributes=new HashMap<String,String>();
		Matcher m=ATTRIBUTE.matcher(text);
		while(m.find()) attributes.put(m.group(1).toLowerCase(),m.group(2));
		return attributes;
	}
	public boolean handleEvent(Event evt)
	{ if(evt.id==Event.WINDOW_DESTROY) { close();return true; }
		return super.handleEvent(evt);
	}
	public void close() { applet.stop();applet.destroy();dispose(); }

	/**
	 * Follows the window being displayable rather than start() and stop() as the applet API has
	 * it, so the applet still counts as active inside stop().
	 */
	public boolean isActive() { return isDisplayable(); }
	public URL getDocumentBase() { return page; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width,int height) {}

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	/**
	 * Prints the URL instead of opening the document as a browser does.
	 */
	public void showDocument(URL url) { System.out.println(url); }
	public void showDocument(URL url,String target) { System.out.println(url+" "+target); }
	public void showStatus(String text) { status.setText(text); }
	/**
	 * Nothing is stored, so getStream gives null for every key, unlike a browser context, which
	 * keeps streams by key.
	 */
	public void setStream(String key,InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
