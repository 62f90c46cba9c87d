/*
 * Draws a two-part soft-key bar and handles soft-key presses according to which of the midlet's
 * shared footer instances this object is. layoutContent paints the left label in the left half and
 * the right label in the right half. onSoftKey compares this object with each footer getter in
 * turn, then swaps screens and footers on the display. Where it uses the saved submenu or
 * returnScreen, it clears that field. Other keys do nothing.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FooterBar extends ScrollBuffer {
  /**
   * Never null: the constructor and setTexts replace null with an empty string, so drawing and
   * width measuring need no checks.
   */
  private String leftText;
  private String rightText;

  public FooterBar() {
    this.leftText = "";
    this.rightText = "";
  }
  
  public final int getBufferHeight() {
    // One pixel of padding above and one below the heading font; for example, a 14 px font gives a
    // 16 px bar.
    return Settings.getHeadingFont().getHeight() + 1 * 2;
  }

  public final void setTexts(String leftText, String rightText) {
    if (leftText == null) {
      leftText = "";
    }
    if (rightText == null) {
      rightText = "";
    }
    this.leftText = leftText;
    this.rightText = rightText;
  }

  public final void layoutContent() {
    Graphics g = super.buffer.getGraphics();
    g.setFont(Settings.getHeadingFont());

    g.setColor(Settings.getPaletteColor1());
    g.fillRect(0, 0, getBufferWidth() / 2, getBufferHeight());
    g.setColor(Settings.getPaletteColor2());
    // The translate and the y argument of 1 together place the text top two pixels below the bar's
    // top.
    g.translate(0, 1);
    g.drawString(leftText, 0 + 1, 1, Graphics.LEFT | Graphics.TOP);
    g.translate(0, -1);

    g.setColor(Settings.getPaletteColor1());
    g.fillRect(getBufferWidth() / 2, 0, getBufferWidth() / 2, getBufferHeight());
    g.setColor(Settings.getPaletteColor2());
    g.translate(0, 1);
    // A right label wider than its half minus a one-pixel margin on each side is left-aligned, so
    // its start stays visible and the excess runs past the right edge. A shorter label is
    // right-aligned one pixel from the edge.
    if (g.getFont().stringWidth(rightText) > getBufferWidth() / 2 - 2 * 1) {
      g.drawString(rightText, getBufferWidth() / 2 + 1, 1, Graphics.LEFT
          | Graphics.TOP);
    } else {
      g.drawString(rightText, getBufferWidth() - 1, 1, Graphics.RIGHT
          | Graphics.TOP);
    }
  }

  /**
   * Footers are matched by identity, so each getter must return the same instance that was
   * installed. A footer that matches none of them falls to the last branch and acts as the
   * progress-screen footer.
   */
  public final void onSoftKey(int keyCode) {
    if (this == Click.midlet.getMainMenuFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        // On the main menu, the right soft key ends the application.
        Click.midlet.destroyApp(true);
        return;
      }
    } else if (this == Click.midlet.getBackToMainMenuFooter()
        || this == Click.midlet.getNextToMainMenuFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        // Returning uses the first saved screen found: submenu, then returnScreen, then the
        // main menu. The one used is cleared so the next press falls through to the next one.
        if (Click.midlet.display.submenu != null) {
          // Every screen change follows the same order: the empty footer first, then the new
          // screen, then the footer that belongs to that screen.
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.submenu);
          Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
          Click.midlet.display.submenu = null;
        } else if (Click.midlet.display.returnScreen != null) {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.returnScreen);
          // A screen restored from returnScreen gets the new-version footer, so from then on its
          // keys follow that branch.
          Click.midlet.display.setFooter(Click.midlet.getNewVersionFooter());
          Click.midlet.display.returnScreen = null;
        } else {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
          Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
        }
      }
    } else if (this == Click.midlet.getProgramListFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        Click.midlet.buildAnnounceMenu();
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
      
        // This footer ignores returnScreen and goes straight to the submenu, or to the main menu
        // if there is none.
        if (Click.midlet.display.submenu != null) {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.submenu);
          Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
          Click.midlet.display.submenu = null;
        } else {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
          Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
        }
        return;
      }
    } else if (this == Click.midlet.getProgramListViewFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        // Playback on a program guide is stopped before the announce menu is built.
        if (Click.midlet.display.currentScreen instanceof ProgramGuide) {
          ((ProgramGuide) Click.midlet.display.currentScreen).setPlaying(false);
        }
        Click.midlet.buildAnnounceMenu();
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        // The right key only swaps back to the program-list footer and stops playback; the screen
        // stays as it is.
        Click.midlet.display.setFooter(Click.midlet.getProgramListFooter());
        if (Click.midlet.display.currentScreen instanceof ProgramGuide) {
          ((ProgramGuide) Click.midlet.display.currentScreen).setPlaying(false);
        }
        return;
      }
    } else if (this == Click.midlet.getBackToProgramListFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        // A saved returnScreen is shown with this same footer, so a second press takes the else
        // branch and returns to savedList with the program-list footer.
        if (Click.midlet.display.returnScreen != null) {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.returnScreen);
          Click.midlet.display.setFooter(Click.midlet.getBackToProgramListFooter());
          Click.midlet.display.returnScreen = null;
        } else {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.savedList);
          Click.midlet.display.setFooter(Click.midlet.getProgramListFooter());
        }
        Click.midlet.display.currentScreen.requestRepaint();
        Click.midlet.display.footer.requestRepaint();
        return;
      }
    } else if (this == Click.midlet.getSetupListFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        // The left key saves the setup and then leaves the same way as the right key; the right
        // key leaves without saving.
        Click.midlet.saveSetup();
        if (Click.midlet.display.submenu != null) {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.submenu);
          Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
          Click.midlet.display.submenu = null;
        } else {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
          Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
        }
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        if (Click.midlet.display.submenu != null) {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.submenu);
          Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
          Click.midlet.display.submenu = null;
        } else {
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
          Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
        }
        return;
      }
    } else if (this == Click.midlet.getBackToSetupListFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
        // Returns to savedList with the setup-list footer; returnScreen is not checked here.
        Click.midlet.display.setScreen(Click.midlet.savedList);
        Click.midlet.display.setFooter(Click.midlet.getSetupListFooter());
        Click.midlet.display.currentScreen.requestRepaint();
        Click.midlet.display.footer.requestRepaint();
        return;
      }
    } else if (this == Click.midlet.getNewVersionFooter()) {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        try {
          // A missing extra line is turned into an IOException. It then shares the fallback with a
          // failed platformRequest, whose ConnectionNotFoundException is also an IOException.
          if (!Settings.hasExtraLine) {
            throw new IOException();
          }
          Click.midlet.platformRequest("http://downloads.example/dl/jad.php?"
              + Settings.extraLine);
          Click.midlet.destroyApp(true);
          return;
        } catch (IOException e) {
          // Either failure ends on the main menu with its footer.
          Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
          Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
          Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
        }
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
        Click.midlet.display.setScreen(Click.midlet.display.mainMenu);
        Click.midlet.display.setFooter(Click.midlet.getMainMenuFooter());
      }
    } else {
      if (keyCode == Settings.getLeftSoftKeyCode()) {
        return;
      } else if (keyCode == Settings.getRightSoftKeyCode()) {
        // Every other footer acts as the progress footer: the right key cancels only while a
        // progress screen has a cancel label, runs the task's onCancel, then restores the screens.
        if (ProgressScreen.cancelLabel != null) {
          ProgressScreen.cancelled = true;
          ProgressScreen.task.onCancel();
          Click.midlet.display.restoreScreens();
        }
      }
    }
  }
}
