/*
 * Full-screen canvas that shows one screen above an optional footer bar and passes key presses to
 * them. keyPressed first stops or releases the intro music started by startMusic, then maps
 * directions and the keys 1, 7, 3, 9, 0, * and # to handleKey codes 1 to 11, soft keys to the
 * footer and fire to an action chosen by the screen's type. setFooter and setScreen lay the two
 * out, with the footer along the bottom and the screen in the height above it. A thread started by
 * the constructor calls updateTime on the current screen at each minute boundary, and
 * restoreScreens brings back a saved screen and footer.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.jalrino.click.Click;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas
    implements Runnable
{

    public ProgramMenu mainMenu;
    public ScrollableScreen submenu;
    public ScrollableScreen returnScreen;
    public ScrollBuffer currentScreen;
    public ScrollBuffer savedScreen;
    /**
     * Kept as Object and cast to Player only after isMediaApiAvailable returns true; null when no
     * music is held.
     */
    private Object player;
    public FooterBar footer;
    public FooterBar savedFooter;
    /**
     * Canvas size, read once in the constructor and used for every layout.
     */
    public int width;
    public int height;

    public GameCanvas(Click midlet)
    {
        initSize();
        (new Thread(this)).start();
    }

    private void initSize()
    {
        width = getWidth();
        height = getHeight();
    }

    public final void keyPressed(int i)
    {
        // Game actions are tested before raw key codes, so a key that maps to a direction is
        // handled as that direction.
        int j = getGameAction(i);
        // Any key stops the intro music while it is playing.
        if(Settings.isMediaApiAvailable() && player != null)
            switch(((Player)player).getState())
            {
            // While the music plays, a key press only stops it and does nothing else.
            case Player.STARTED:
                try
                {
                    ((Player)player).stop();
                }
                catch(Exception exception) { }
                ((Player)player).close();
                player = null;
                return;
            default:
                // The music has ended: the player is released and the key handled as usual.
                ((Player)player).close();
                player = null;
            }
        if(j == Canvas.UP)
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(1);
        } else
        if(j == Canvas.DOWN)
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(2);
        } else
        if(j == Canvas.LEFT)
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(3);
        } else
        if(j == Canvas.RIGHT)
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(4);
        } else
        if(i == '1')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(5);
        } else
        if(i == '7')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(6);
        } else
        if(i == '3')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(7);
        } else
        if(i == '9')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(8);
        } else
        if(i == '0')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(9);
        } else
        if(i == '*')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(10);
        } else
        if(i == '#')
        {
            if(currentScreen instanceof ScrollableScreen)
                ((ScrollableScreen)currentScreen).handleKey(11);
        } else
        if(i == Settings.getLeftSoftKeyCode() || i == Settings.getRightSoftKeyCode())
        {
            if(footer != null)
                footer.onSoftKey(i);
        } else
        if(j == Canvas.FIRE)
            if(currentScreen instanceof ProgramGuide)
                ((ProgramGuide)currentScreen).toggleCurrent();
            else
            if(currentScreen instanceof ListMenu)
                ((ListMenu)currentScreen).notifySelection();
            else
            if(currentScreen instanceof DetailScreen)
                ((DetailScreen)currentScreen).handleSelect();
    }

    public final void paint(Graphics g)
    {
        if(footer != null)
            footer.paint(g);
        if(currentScreen != null)
            currentScreen.paint(g);
    }

    public final void setFooter(FooterBar footerbar)
    {
        footer = footerbar;
        // With no footer the screen gets the full height.
        int h = 0;
        if(footer != null)
        {
            h = footer.getBufferHeight();
            // E.g. a 20-pixel footer on a 208-pixel-high canvas sits at y 188 and leaves the
            // screen 188 rows.
            footerbar.attach(this, 0, height - h, width, h);
        }
        if(currentScreen != null)
            currentScreen.attach(this, 0, 0, width, height - h);
    }

    public final void setScreen(ScrollBuffer scrollbuffer)
    {
        currentScreen = scrollbuffer;
        int h = 0;
        if(footer != null)
            h = footer.getBufferHeight();
        if(scrollbuffer != null)
        {
            scrollbuffer.attach(this, 0, 0, width, height - h);
        }
        scrollbuffer.updateTime();
    }

    public final void restoreScreens()
    {
        if(savedScreen != null)
        {
            // Cleared first so that the setFooter call below does not attach the screen being
            // replaced.
            currentScreen = null;
            // An empty footer is in place while the saved screen is attached; the later setFooter
            // with the saved footer then attaches that screen again with the real footer height.
            setFooter(Click.midlet.getEmptyFooter());
            setScreen(savedScreen);
            savedScreen = null;
            setFooter(savedFooter);
            savedFooter = null;
            repaint();
        }
    }

    public final void run()
    {
        // Refreshes the current screen at the start of every minute.
        do
        {
            // Read once, as restoreScreens may clear it in between.
            ScrollBuffer screen = currentScreen;
            if(screen != null)
                screen.updateTime();
            try
            {
                // Sleeps until the next whole minute; e.g. at 15000 ms past a minute it sleeps
                // 45000 ms.
                Thread.sleep(60000L - System.currentTimeMillis() % 60000L);
            }
            catch(InterruptedException e) { }
        } while(true);
    }

    public final void startMusic()
    {
        InputStream is = null;
        try
        {
            if(Settings.isMediaApiAvailable())
            {
                is = Click.midlet.getClass().getResourceAsStream("/1.midi");
                player = Manager.createPlayer(is, "audio/midi");
                ((Player)player).start();
            }
            return;
        }
        catch(Exception ex)
        {
            try
            {
                if(is != null)
                    is.close();
            }
            catch(IOException e) { }
            return;
        }
    }
}
