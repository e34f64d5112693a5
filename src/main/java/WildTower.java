/*
 * MIDlet entry point that loads any saved game into its canvas and shows that canvas from the
 * constructor; destroyApp signals exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WildTower  extends MIDlet
{
    public WildTower() 
    {
        // The canvas field initializer has already run at this point, so canvas is non-null.
        canvas.loadSavedGame();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void  startApp()
  {
    
  }

    public void  pauseApp()
    {
    }

    public void  destroyApp(boolean unconditional)
    {
        try
        {
            notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    public Display display;
    public GameCanvas canvas = new GameCanvas(this);
}
