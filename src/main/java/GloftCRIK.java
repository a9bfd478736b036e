import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCRIK extends MIDlet {
    public static GloftCRIK instance=null;
    public static CricketCanvas mainScreen =null;
   public void startApp() {
	// startApp also runs on resume, so the screen is built once and then reused. The display is
	// fetched first: the canvas's frame thread asks for it too, and two first requests at once
	// could each create one.
	Display display = Display.getDisplay(this);
	if (mainScreen==null)
        {
		instance=this;
		mainScreen=new CricketCanvas();
	}
	display.setCurrent(mainScreen);

    }

    public void pauseApp() {
	    
    }

    public void destroyApp(boolean unconditional) {
	if (mainScreen!=null)
            {
                if (UrlMenu.urlChosen)
                {
                    // Any exception is swallowed so that notifyDestroyed is still reached.
                    try {
                        instance.platformRequest(UrlMenu.selectedUrl);
                    } catch (Exception ex) {
                    }
                }
            }
	notifyDestroyed();
    }
}
