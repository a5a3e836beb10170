/*
 * Builds MicroEmulator's device once per JVM for the tests. It uses an EmulatorContext with no
 * display, a Common that reads DCCafeSudoku.jad, and start parameters that keep record stores in
 * memory. init is synchronized and guarded by ready, so any call after a successful one returns at
 * once.
 */
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device once, without a display, as org.microemu.app.Headless does
 * (java.awt.headless, RMS in memory), and reads the project's JAD so that getAppProperty answers.
 */
public final class TestEnv {
    /**
     * Set only after initParams has returned, so a failed set-up is tried again on the next call.
     */
    private static boolean ready;

    public static synchronized void init() {
        if (ready) {
            return;
        }
        // Set first, so that the J2SE display and font objects created below run without a screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Names without a leading slash are looked up relative to TestEnv's package, which is
            // the default package.
            public java.io.InputStream getResourceAsStream(String name) { return TestEnv.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            {
                // The JAD path is relative to the working directory; if the file is missing,
                // construction fails with a RuntimeException that wraps the IOException.
                try {
                    jad.read(new java.io.FileInputStream("DCCafeSudoku.jad"));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // "--rms memory" keeps record stores in memory, so nothing a test stores lasts past the
        // JVM.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        // The device comes from MicroEmulator's bundled default descriptor, with J2SEDevice as the
        // device class.
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }
}
