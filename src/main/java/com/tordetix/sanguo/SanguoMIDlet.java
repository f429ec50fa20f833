/*
 * Starts the game once: on the first startApp it builds a Config from the Display, gives both to
 * NetTask, shows the Config and runs it on its own thread. exitGame clears NetTask.paused, closes
 * the connection through destroyApp and then tells the platform the MIDlet is destroyed.
 */
package com.tordetix.sanguo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.NetTask;

public class SanguoMIDlet extends MIDlet {
  public static SanguoMIDlet instance;
  public static boolean started;
  public static Display display;
  public Config canvas;
  public static Thread gameThread;

  public SanguoMIDlet() {
    instance = this;
  }

  public void startApp() throws MIDletStateChangeException {

    // startApp runs again on each resume from pause, so the started flag keeps the setup to one
    // run until destroyApp clears it.
    if (!started) {
      started = true;
      display = Display.getDisplay(this);
      canvas = new Config(display);
      NetTask.setDisplay(display, canvas);
      display.setCurrent(canvas);
      gameThread = new Thread(canvas);
      gameThread.start();
    }
  }

  public void destroyApp(boolean unconditional)  throws MIDletStateChangeException {
    started = false;
    NetTask.closeConnection();
  }

  public void pauseApp() {
  }

  public static void exitGame() {
    try {
	  NetTask.paused = false;
	  instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
