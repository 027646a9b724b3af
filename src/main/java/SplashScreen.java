import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the splash image until a key or pointer press or a 3 second timeout.
 */
public class SplashScreen extends javax.microedition.lcdui.Canvas
{
    private Display display;
    private Displayable nextScreen;
    private Timer timer = new Timer();
    private Image splashImage;

    /** 
     * SplashScreen
     * 
     * @param display the display to show the splash on
     * @param nextScreen the screen shown after the splash
     */
    public SplashScreen(Display display, Displayable nextScreen)
    {
        this.display = display;
        this.nextScreen = nextScreen;
        try
	{
 	    // If loading fails, the error is ignored and splashImage stays null.
 	    splashImage = Image.createImage("/JavaPowered.png");
	}
	catch(Exception e) { }
        // The splash shows itself as soon as it is built.
        display.setCurrent(this);
    }
    protected void keyPressed(int keyCode)
    {
        dismiss();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 176);
        // 88 is the centre of the 176-pixel area.
        g.drawImage(splashImage, 88, 88, Graphics.VCENTER | Graphics.HCENTER);
    }

    protected void pointerPressed(int x, int y)
    {
        dismiss();
    }

    protected void showNotify()
    {
        // The 3000 ms timeout starts when the splash becomes visible, not when it is built.
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                dismiss();
            }
        }, 3000);
    }

    private void dismiss()
    {
        // A key, the pointer or the timer can each trigger this. Cancelling stops any pending
        // timeout before control passes to nextScreen.
        timer.cancel();
        display.setCurrent(nextScreen);
    }
}
