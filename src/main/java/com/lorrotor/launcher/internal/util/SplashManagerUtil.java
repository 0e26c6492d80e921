/*
 * Builds a borderless splash window that shows a bitmap with a progress monitor laid over it,
 * centred on the primary monitor. The constructor does all the work in order: it loads the image,
 * sizes a label to it, adds the monitor and sets its background colour, then places the monitor
 * from the image width and the configured offsets. The image, background colour, position offsets
 * and image source can each be overridden by a system property, with fixed defaults otherwise.
 * Callers take the shell and monitor through the getters and call dispose once, which closes the
 * shell and frees the image and colour.
 */
package com.lorrotor.launcher.internal.util;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.launcher.ui.ProgressComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SplashManagerUtil {
    
    // ==============
    // Instance vars
    // ==============
    
    private Display display;
    /**
     * Child shell of the parent passed to the constructor; it holds both the image label and the
     * monitor.
     */
    private Shell shell;
    private ProgressComposite monitor;
    /**
     * Created in this class from a property or the default, so dispose releases it.
     */
    private Color bgColor; // Background of the progress monitor
    /**
     * Loaded in getSplashImage; the label and the monitor width both depend on its size.
     */
    private Image image;
    
    // ====================
    // Property name vars
    // ====================
    
    private static final String PROP_LORROTOR_SPLASH_HOSTBUNDLE = "lorrotor.splash.hostbundle"; 
    private static final String PROP_LORROTOR_SPLASH_MONITOR_XPOS = "lorrotor.splash.monitor.xpos"; 
    private static final String PROP_LORROTOR_SPLASH_MONITOR_YPOS = "lorrotor.splash.monitor.ypos";
    private static final String PROP_LORROTOR_SPLASH_NAME = "lorrotor.splash.name";
    private static final String PROP_LORROTOR_SPLASH_LABEL_BGCOLOR = "lorrotor.splash.label.bgcolor";

    // ==============
    // Constructors
    // ==============

    public SplashManagerUtil(final Shell parent) {
      // Set the display
      this.display = parent.getDisplay();

      // Create the shell without trim
      this.shell = new Shell(parent, SWT.NO_TRIM);

      // create label in splash shell and set image in label
      final Label label = new Label(shell, SWT.NONE);

      // Set the background image
      this.image = getSplashImage();
      // The label sits at the origin and takes the image's exact size, so packing the shell fits
      // it to the image.
      label.setImage(image);
      label.setBounds(0, 0, image.getBounds().width,
          image.getBounds().height);

      // create progress monitor in splash shell
      this.monitor = new ProgressComposite(shell, SWT.NONE);

      // Set the composite bg color properly.
      initialiseLabelBGColor();
      // Must follow initialiseLabelBGColor, which guarantees bgColor is not null.
      monitor.setBackground(bgColor);

      // Calculate monitor bounds which is a function of the image size
      // and the monitor's x and y position
      updateMonitorBounds();

      // Place the composite above the label
      monitor.moveAbove(label);

      // Packing sizes the shell to its children before its width and height are read for centring.
      shell.pack();

      // Center the splash screen on the primary monitor
      Rectangle bounds = display.getPrimaryMonitor().getBounds();
      // Example: a 1920x1080 monitor and a 400x300 shell give offsets 760 and 390; Math.max keeps
      // a shell larger than the monitor from starting left of or above the monitor's origin.
      int xOffset = Math.max(0, (bounds.width - shell.getBounds().width) / 2);
      int yOffset = Math.max(0, (bounds.height - shell.getBounds().height) / 2);
      shell.setLocation(bounds.x + xOffset, bounds.y + yOffset);
    }
    
    // ===============
    // Private Methods
    // ===============

    private void initialiseLabelBGColor() {
      // Read the background color from the system property, if set
      try {
        if (System.getProperty(PROP_LORROTOR_SPLASH_LABEL_BGCOLOR) != null) {
          final String rgbVal = System.getProperty(PROP_LORROTOR_SPLASH_LABEL_BGCOLOR);
          this.bgColor = new Color(display, createRGBFromProperty(rgbVal));
        }
      } catch (final Exception e) {
        // Any parse or range error leaves bgColor null, so the default below is used instead of
        // failing the splash.
        LorrotorLauncher.log("Error reading/interpreting the system property " + PROP_LORROTOR_SPLASH_LABEL_BGCOLOR + " - using default value", e);
      }

      // No usable color configured - use the default.
      if (bgColor == null) {
        this.bgColor = new Color(display, 241, 245, 251);
      }
    }

    // Parses a value of the form "red|green|blue"
    /* package */static RGB createRGBFromProperty(final String propertyValue) {
      // indexOf and lastIndexOf take the outer separators; "12|34|56" yields red 12, green 34 and
      // blue 56.
      int firstSeparatorPos = propertyValue.indexOf("|");
      int secondSeparatorPos = propertyValue.lastIndexOf("|");

      // Missing separators or non-numeric parts throw, and RGB rejects values outside 0 to 255.
      int red = Integer.parseInt(propertyValue.substring(0, firstSeparatorPos));
      int green = Integer.parseInt(propertyValue.substring(firstSeparatorPos + 1, secondSeparatorPos));
      int blue = Integer.parseInt(propertyValue.substring(secondSeparatorPos + 1));

      return new RGB(red, green, blue);
    }
    
    private void updateMonitorBounds() {
      final int x = readXPosValue();
      final int y = readYPosValue();

      // The monitor gets the same margin on both sides; a 400-pixel image with x of 20 gives a
      // width of 360.
      final int width = image.getBounds().width - 2 * x;
      final int height = 32;

      monitor.setBounds(x, y, width, height);
    }
    
    private int readXPosValue() {
      int result = 20;
      if (System.getProperty(PROP_LORROTOR_SPLASH_MONITOR_XPOS) != null) {
        // A non-numeric value throws NumberFormatException out of the constructor, since this is
        // not caught.
        result = Integer.parseInt(System.getProperty(PROP_LORROTOR_SPLASH_MONITOR_XPOS));
      }
      return result;
    }

    private int readYPosValue() {
      int result = 150;
      if (System.getProperty(PROP_LORROTOR_SPLASH_MONITOR_YPOS) != null) {
        result = Integer.parseInt(System.getProperty(PROP_LORROTOR_SPLASH_MONITOR_YPOS));
      }
      return result;
    }
    
    private Image getSplashImage() {
      // The path is resolved inside a bundle; the host-bundle property picks which bundle,
      // otherwise the launcher's own.
      String partialPath = "/splash.bmp";
      if (System.getProperty(PROP_LORROTOR_SPLASH_NAME) != null) {
        partialPath = System.getProperty(PROP_LORROTOR_SPLASH_NAME);
      }

      final Image result;
      if (System.getProperty(PROP_LORROTOR_SPLASH_HOSTBUNDLE) != null) {
        final String bundleId = System.getProperty(PROP_LORROTOR_SPLASH_HOSTBUNDLE);
        result = LorrotorLauncher.imageFromOtherPlugin(display, bundleId, partialPath);
      } else {
        result = LorrotorLauncher.imageFromPlugin(display, partialPath);
      }
      return result;
    }    
    
    // ==============
    // Public Methods
    // ==============
    
    public Shell getShell() {
      return shell;
    }

    public ProgressComposite getMonitor() {
      return monitor;
    }
    
    public void dispose() {
      monitor.done();
      // Cleanup is queued to the UI thread, so this can be called from another thread; bgColor and
      // image are released only after the shell has closed.
      display.asyncExec(new Runnable() {
        public void run() {
          shell.close();
          image.dispose();
          bgColor.dispose();
        }
      });
    }
}
