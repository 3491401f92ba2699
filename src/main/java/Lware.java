import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The notice window of the registration check, and the decoding of its codes.
public class Lware extends Frame
{
	/**
	 * The key repeats every 8 characters, so character 9 is scrambled with key[9%8]=key[1]=4.
	 */
	weather applet;
	static final int[] key={ 17,4,29,11,23,8,2,26 };

	public Lware(weather applet,String text)
	{ super(text);
		this.applet=applet;
		add("Center",new Label(text));
		add("South",new Button("OK"));
		resize(240,100);
	}
	public boolean handleEvent(Event evt)
	{ if(evt.id==Event.WINDOW_DESTROY) { hide();return true; }
		return super.handleEvent(evt);
	}
	public boolean action(Event evt,Object what) { hide();return true; }
	// mode 0: the host name that a code registers; mode 1: s in the status bar of an unregistered page
	public String dr(String s,int mode,boolean registered)
	{ if(mode==1) { if(!registered) applet.showStatus(s);
			return(s); }
		char[] chars=s.toCharArray();
		for(int i=0;i<chars.length;i++)
		{ chars[i]=(char)applet.scrambleByte(chars[i],key[i%key.length],' ','~'); }
		return(new String(chars));
	}
	/**
	 * Unlike the OK button and the close box, which only hide the window, this also releases it.
	 */
	public void dck() { hide();dispose(); }
}
