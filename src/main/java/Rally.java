/*
 * MIDlet entry point: it starts the GameWorld thread on construction, shows a new splash screen
 * leading to the world on each startApp, and deactivates the world on pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rally extends MIDlet{
    
    private GameWorld world = new GameWorld(this);

    
    public Rally(){
        new Thread(this.world).start();  
    }
    
    public void startApp(){
        new SplashScreen(Display.getDisplay(this),this.world);
    }

    public void pauseApp() {
        this.world.setActive(false);
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void quit(){
        destroyApp(false);
        notifyDestroyed();
    }
}
