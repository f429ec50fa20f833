/*
 * Sets up a headless emulated device inside the test JVM and launches the game MIDlet on it. init
 * builds an emulator context from a no-UI display, J2SE input, display and fonts. It passes that
 * context to Common with an in-memory record store option, then starts the record store manager. A
 * static flag limits this to once per JVM. startMIDlet calls init itself, so callers need no
 * particular call order. It then sets a fresh MIDlet context on the bridge, registers the new
 * MIDlet as current and runs startApp through the bridge's access object.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.tordetix.sanguo.SanguoMIDlet;

/**
 * Test support: MicroEmulator 2.0.4 set up headless inside the JUnit JVM, the way org.microemu.app.Headless does it
 * (no-UI display, default device, record stores in memory), so Font, Image, RecordStore, Connector and Display work.
 */
public class Emu {
    private static boolean ready;

    /** Sets the device up once; later calls do nothing. */
    public static synchronized void init() {
        // The method is synchronized and checks the flag, so repeated calls from several test
        // classes return at once.
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve relative to this class on the test classpath.
            public InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            // Platform requests such as opening a URL are refused with false.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        List args = new ArrayList();
        // With "--rms memory", stored records live only as long as this JVM, so CoreTest's
        // restarts within one run still see them.
        args.add("--rms");
        args.add("memory");
        emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        ready = true;
    }

    /** Creates the real MIDlet in its own context and starts it through MicroEmulator's MIDlet access (startApp). */
    public static SanguoMIDlet startMIDlet() throws Exception {
        init();
        // Each call gets a new MIDlet context; CoreTest calls this again after exiting in order to
        // restart the game.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        SanguoMIDlet midlet = new SanguoMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }
}
